package com.calmelin.testing.widget;

/**
 * The recording contract: ready() prepares, start() begins and stop() ends.
 */
public interface RecordStrategy {
	/**
	 * 开始录音
	 */
	public void start();

	/**
	 * 准备录音
	 */
	public void ready();

	/**
	 * 停止录音
	 */
	public void stop();

	/**
	 * 获取当前录音音量
	 * 
	 * @return
	 */
	public double getAmplitude();

	/**
	 * 获取当前录音文件路径
	 * 
	 * @return
	 */
	public String getFilePath();

	/**
	 * 清空重新录制
	 */
	public void deleteOldFile();
}
