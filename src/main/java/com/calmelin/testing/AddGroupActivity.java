/*
 * Shows a searchable list of groups. loaddata fetches the group list on a background thread with
 * the saved access token, caches it in grouplist, and posts it to the handler. The handler then
 * builds a fresh AddGroupAdapter on the main thread. Typing in the search box filters the cached
 * list and posts the matches through the same handler. Clearing the box posts a message with no
 * list, which makes the handler call loaddata again so the full cached list returns. Pressed
 * buttons dim through onTouch, and both back paths finish with a slide animation.
 */
package com.calmelin.testing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calmelin.testing.adapter.AddGroupAdapter;
import com.calmelin.testing.model.GroupModel;
import com.calmelin.testing.utils.LoadingHelper;
import com.calmelin.testing.utils.SharedPrefUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class AddGroupActivity extends Activity implements View.OnTouchListener {
    private AddGroupAdapter       addGroupAdapter;
    private ListView              add_listview;
    private ImageView             back_btn;
    private EditText              et_add_search;
    private ImageButton           ib_add_delete;
    private TextView              tv_remind;
    /**
     * Cache filled by the first getAllGroupInfos call that returns; later loaddata calls reuse it
     * and the search filter reads it. It stays null until that call returns, so a search typed
     * earlier finds no matches and shows the reminder text.
     */
    private List<GroupModel>      grouplist;
    public String                 token;
    /**
     * Created on the main thread, so the list view and toasts are only touched here, never by the
     * loading thread. what -1 means the fetch threw; what 1 carries a list in obj, or null to ask
     * for a reload.
     */
    private Handler               handler = new Handler() {
                                              @Override
                                              public void handleMessage(Message msg) {
                                                  if (msg.what == -1) {
                                                      LoadingHelper.hideDialogForLoading();
                                                      Toast.makeText(AddGroupActivity.this,
                                                              "加载数据失败，请稍后重试", Toast.LENGTH_LONG).show();
                                                  }
                                                  if (msg.what == 1) {
                                                      ArrayList<GroupModel> list = new ArrayList<GroupModel>();
                                                      // A null obj comes from clearing the search box;
                                                      // loaddata then resends the cached full list, and
                                                      // only requests it again while grouplist is still
                                                      // null.
                                                      if (msg.obj == null) {
                                                          loaddata();
                                                      }
                                                      if(msg.obj!=null){
                                                          list = ((ArrayList<GroupModel>) msg.obj);
                                                          // A new adapter is set each time instead of changing
                                                          // the old one, so the shown rows are exactly the
                                                          // list in this message.
                                                          addGroupAdapter = new AddGroupAdapter(AddGroupActivity.this,
                                                                  list);
                                                          add_listview.setAdapter(addGroupAdapter);
                                                          addGroupAdapter.notifyDataSetChanged();
                                                    }

                                                  }

                                              }
                                          };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_group_activity);
        token = SharedPrefUtil.getAccessToken(this);
        initView();
        loaddata();

    }

    // 返回键关闭页面并播放返回动画
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
        // Returning false leaves the key event unconsumed; for back, the finish and animation
        // above have already run.
        return false;
    }

    private void initView() {
        back_btn = (ImageView) findViewById(R.id.main_back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AddGroupActivity.this.finish();
                AddGroupActivity.this.overridePendingTransition(R.anim.in_from_left,
                        R.anim.out_to_right);
            }
        });
        tv_remind = (TextView) findViewById(R.id.title_layout_no_group);
        add_listview = (ListView) findViewById(R.id.addlistView);
        ib_add_delete = (ImageButton) findViewById(R.id.ib_adddelete);
        // The same onTouch listener serves both views, so each one dims while pressed.
        ib_add_delete.setOnTouchListener(this);
        et_add_search = (EditText) findViewById(R.id.et_addsearch);
        et_add_search.setOnTouchListener(this);
        ib_add_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears only when there is text. Setting empty text then fires onTextChanged with
                // an empty string, which hides this button and reloads the full list.
                if (et_add_search.getText().length() > 0) {
                    et_add_search.setText("");
                    tv_remind.setVisibility(View.GONE);
                }
            }
        });

        et_add_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text restores the full list: obj is left null, so the handler calls
                // loaddata.
                if (s.length() == 0) {
                    ib_add_delete.setVisibility(View.GONE);
                    tv_remind.setVisibility(View.GONE);
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);
                } else {
                    if (et_add_search.getText().length() > 0) {
                        ib_add_delete.setVisibility(View.VISIBLE);
                        String searchStr = et_add_search.getText().toString();
                        List<GroupModel> mInfoList = grouplist;
                        ArrayList<GroupModel> resultList = new ArrayList<GroupModel>();
                        // Case-sensitive substring match on each group name in the cached list.
                        // For example, searching "ab" keeps "Lab A" but not "AB team". A null
                        // grouplist skips the loop and gives no matches.
                        for (int i = 0; mInfoList != null && i < mInfoList.size(); i++) {
                            String groupName = mInfoList.get(i).getGroup_name();
                            if (groupName.contains(searchStr)) {
                                resultList.add(mInfoList.get(i));
                            }
                        }
                        // 没有匹配的分组时显示提示
                        tv_remind.setVisibility(resultList.isEmpty() ? View.VISIBLE : View.GONE);
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.obj = resultList;
                        handler.sendMessage(msg);
                    }
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Runs the fetch off the main thread and hands the result or failure to the handler, never
     * touching views here. Only a call made while grouplist is null performs a request; later
     * calls resend the cached list.
     */
    private void loaddata() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    if(grouplist==null){
                        grouplist = GroupModel.getAllGroupInfos(token);  
                    }
                    msg.obj = grouplist;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    Message msg = Message.obtain();
                    msg.what = -1;
                    handler.sendMessage(msg);
                }
            }
        }).start();

    }

    /**
     * 按键按下时改变透明度.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Alpha is 0.3 while pressed and 1 on release. Returning false lets the views' click
        // listeners still receive the touch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setAlpha(0.3f);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            v.setAlpha(1f);
        }
        return false;
    }

}
