package com.calmelin.testing.widget;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * 用MediaRecorder录音，每次录音一个文件
 */
public class AudioRecorder implements RecordStrategy {
	private MediaRecorder recorder;
	private String filePath;

	@Override
	public void ready() {
		File dir = new File(Environment.getExternalStorageDirectory(), "bycloud/voice");
		dir.mkdirs();
		filePath = new File(dir, System.currentTimeMillis() + ".amr").getAbsolutePath();
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(filePath);
		try {
			recorder.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void start() {
		recorder.start();
	}

	@Override
	public void stop() {
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// 录音时间太短时stop会抛出异常
		}
		recorder.release();
		recorder = null;
	}

	@Override
	public double getAmplitude() {
		return recorder == null ? 0 : recorder.getMaxAmplitude();
	}

	@Override
	public String getFilePath() {
		return filePath;
	}

	@Override
	public void deleteOldFile() {
		new File(filePath).delete();
	}
}
