/*
 * A bottom-anchored popup menu kept as one shared instance, where a menu type from 1 to 7 picks
 * which layout is inflated and which rows get click handlers. Static factories return that
 * instance, rebuilding it when the requested type differs, then overwrite the per-call fields that
 * the handlers read only when a row is tapped. Most rows post a Message to a caller-supplied
 * Handler and then dismiss; the report rows instead start a background HTTP POST. Dismissing
 * through this class clears the shared instance, so the next factory call builds a fresh window.
 * The handler fields are set only by the factories, so those should run before showMenuBottom.
 */
package app.calverio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.ForumHelper;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.forum.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class MenuBottomPopupWindow extends PopupWindow {

    /**
     * Root of the inflated layout: it is the window content, receives the touch listener, and its
     * pop_layout child's top edge marks where outside taps begin.
     */
    private View mMenuView;
    private Activity mActivity;
    /**
     * Read only by the report menu (type 1), where they are sent as the SysID and RelateType
     * request parameters.
     */
    private String mReportID;
    private String mRelateType;
    /**
     * Each is echoed back in Message.obj: mPosition by type 2, mIndex by type 3, mDelPosition by
     * type 7.
     */
    private int mPosition;
    private int mIndex;
    private int mDelPosition;
    private Handler mReHandler;
    private Handler mHeadHandler;
    private Handler mFriendHandler;
    private Handler mAddFriendHandler;
    private Handler mDelMessageHandler;
    /**
     * Fixed at construction; the factories compare it with their own type to decide whether the
     * shared instance can be reused.
     */
    private int mMenuType;

    ////////设置单例模式////////////////////////////////////////
    private static MenuBottomPopupWindow service = null;

    /**
     * Returns the inflated root, which stays the same object for the lifetime of this instance.
     */
    public View getView()
    {
        return mMenuView;
    }

    //论坛信息举报
    public static MenuBottomPopupWindow getReport(Activity pContext, String pRelateType, String pReportID)
    {
        // An existing instance is reused only when it was built with this factory's menu type;
        // otherwise a new one, with this factory's type, is created.
        if (service == null || service.mMenuType != 1)
        {
            service = new MenuBottomPopupWindow(pContext,1);
        }
        // Set on every call, whether reused or new, because the listeners read these fields at tap
        // time; the last factory call before a tap decides which ids are reported.
        service.mActivity = pContext;
        service.mRelateType = pRelateType;
        service.mReportID = pReportID;
        return service;
    }

    /**
     * Type 2 menu: its two rows send what 1 and what 2, each with the position as obj.
     */
    public static MenuBottomPopupWindow getReSend(Activity pContext, int pPosition, Handler pReHandler)
    {
        if (service == null || service.mMenuType != 2)
        {
            service = new MenuBottomPopupWindow(pContext,2);
        }
        service.mActivity = pContext;
        service.mPosition = pPosition;
        service.mReHandler = pReHandler;
        return service;
    }

    /**
     * Type 3 menu: its two rows send what 1 and what 2 to the head handler, each carrying the
     * index.
     */
    public static MenuBottomPopupWindow getHeadIcon(Activity pContext, int pIndex, Handler pHeadHandler)
    {
        if (service == null || service.mMenuType != 3)
        {
            service = new MenuBottomPopupWindow(pContext,3);
        }
        service.mActivity = pContext;
        service.mIndex = pIndex;
        service.mHeadHandler = pHeadHandler;
        return service;
    }

    /**
     * Type 6 menu: there is no id field, and its rows send empty messages 1 and 2.
     */
    public static MenuBottomPopupWindow getAddFriend(Activity pContext, Handler pAddFriendHandler)
    {
        if (service == null || service.mMenuType != 6)
        {
            service = new MenuBottomPopupWindow(pContext,6);
        }
        service.mActivity = pContext;
        service.mAddFriendHandler = pAddFriendHandler;
        return service;
    }

    public static MenuBottomPopupWindow getMgrFriend(Activity pContext, String pOprType, Handler pFriendHandler)
    {
        // The reuse test compares against the type derived from pOprType; for example, a shared
        // type 5 window requested with "Edit" gives 4 != 5, so it is rebuilt.
        if (service == null || service.mMenuType != ("Edit".equals(pOprType) ? 4 : 5))
        {
            // Only the exact string "Edit" selects the edit layout (type 4); any other value,
            // including null, selects type 5.
            if ("Edit".equals(pOprType))
                service = new MenuBottomPopupWindow(pContext,4);
            else
                service = new MenuBottomPopupWindow(pContext,5);
        }
        service.mActivity = pContext;
        service.mFriendHandler = pFriendHandler;
        return service;
    }

    /**
     * Type 7 menu: a single delete row that reports the stored position.
     */
    public static MenuBottomPopupWindow getDelMessage(Activity pContext, int pDelPosition, Handler pDelMessageHandler)
    {
        if (service == null || service.mMenuType != 7)
        {
            service = new MenuBottomPopupWindow(pContext,7);
        }
        service.mActivity = pContext;
        service.mDelPosition = pDelPosition;
        service.mDelMessageHandler = pDelMessageHandler;
        return service;
    }

    ///////////////////////////////////////////////////////

    @Override
    public void dismiss() {
        // Clearing the static reference after closing makes the next factory call construct a new
        // window, which also picks up the new Activity as the window's construction context.
        super.dismiss();
        service = null;
    }

    /**
     * v only supplies the window token. Offsets are zero, so the full-width window sits flush with
     * the bottom of the screen.
     */
    public void showMenuBottom(View v)
    {
        // 显示窗口
        showAtLocation(v,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
    }

    /**
     * Builds the view for the given type. Any value outside 1 to 7 leaves mMenuView null, and the
     * cancel lookup below then throws a NullPointerException.
     */
    @SuppressLint("InflateParams")
    public MenuBottomPopupWindow(Activity context, int MenuType) {

        super(context);
        mMenuType = MenuType;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Report menu: the four rows map to report codes "1" through "4".
        if (MenuType == 1) {
            mMenuView = inflater.inflate(R.layout.main_dialog_report, null);
            OnClickListener l = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    GlobalApp gApp;
                    gApp = GlobalApp.getGlobalApp();
                    // When the forum login check fails, nothing is sent, but the menu is still
                    // closed below.
                    if (ForumHelper.IsLoginForum(mActivity, gApp.GetAppConfig().getSysID())) {
                        int id = v.getId();
                        switch (id) {
                            case R.id.layoutSrxx:
                                addReport( "1");
                                break;
                            case R.id.layoutXjsf:
                                addReport( "2");
                                break;
                            case R.id.layoutGgqz:
                                addReport( "3");
                                break;
                            case R.id.layoutBdyl:
                                addReport( "4");
                                break;
                            default:
                                break;
                        }
                    }
                    // Runs for every tap, logged in or not, so the menu closes after one choice.
                    dismiss();
                }
            };
            LinearLayout layoutXjsf = (LinearLayout) mMenuView.findViewById(R.id.layoutXjsf);
            layoutXjsf.setOnClickListener(l);
            LinearLayout layoutGgqz = (LinearLayout) mMenuView.findViewById(R.id.layoutGgqz);
            layoutGgqz.setOnClickListener(l);
            LinearLayout layoutBdyl = (LinearLayout) mMenuView.findViewById(R.id.layoutBdyl);
            layoutBdyl.setOnClickListener(l);
            LinearLayout layoutSrxx = (LinearLayout) mMenuView.findViewById(R.id.layoutSrxx);
            layoutSrxx.setOnClickListener(l);
        }
        else if (MenuType == 2) {
            mMenuView = inflater.inflate(R.layout.friend_dialog_resend, null);
            LinearLayout layoutCxfs = (LinearLayout) mMenuView.findViewById(R.id.layoutCxfs);
            layoutCxfs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Obtaining the Message from the handler sets its target. The int position is
                    // boxed into an Integer in obj.
                    Message httpMessage = mReHandler.obtainMessage();
                    httpMessage.what = 1;
                    httpMessage.obj = mPosition;
                    mReHandler.sendMessage(httpMessage);
                    dismiss();
                }
            });
            LinearLayout layoutSqdh = (LinearLayout) mMenuView.findViewById(R.id.layoutSqdh);
            layoutSqdh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Message httpMessage = mReHandler.obtainMessage();
                    httpMessage.what = 2;
                    httpMessage.obj = mPosition;
                    mReHandler.sendMessage(httpMessage);
                    dismiss();
                }
            });
        }
        else if (MenuType == 3) {
            mMenuView = inflater.inflate(R.layout.friend_dialog_headicon, null);
            LinearLayout layoutSqtx = (LinearLayout) mMenuView.findViewById(R.id.layoutSqtx);
            layoutSqtx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Message httpMessage = mHeadHandler.obtainMessage();
                    httpMessage.what = 1;
                    httpMessage.obj = mIndex;
                    mHeadHandler.sendMessage(httpMessage);
                    dismiss();
                }
            });
            LinearLayout layoutSzmr = (LinearLayout) mMenuView.findViewById(R.id.layoutSzmr);
            layoutSzmr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Message httpMessage = mHeadHandler.obtainMessage();
                    httpMessage.what = 2;
                    httpMessage.obj = mIndex;
                    mHeadHandler.sendMessage(httpMessage);
                    dismiss();
                }
            });
        }
        else if ((MenuType == 4) || (MenuType == 5))
        {
            // Shared by types 4 and 5, but each layout wires only two ids: type 4 can send only 3
            // and 4, and type 5 can send only 1 and 2.
            OnClickListener l = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    switch (id) {
                        case R.id.layoutSqhy:
                            mFriendHandler.sendEmptyMessage(1);
                            break;
                        case R.id.layoutSzbz:
                            mFriendHandler.sendEmptyMessage(2);
                            break;
                        case R.id.layoutBjxx:
                            mFriendHandler.sendEmptyMessage(3);
                            break;
                        case R.id.layoutFxhy:
                            mFriendHandler.sendEmptyMessage(4);
                            break;
                        default:
                            break;
                    }
                    dismiss();
                }
            };
            if (MenuType == 4) {
                mMenuView = inflater.inflate(R.layout.friend_dialog_editfriend, null);
                LinearLayout layoutBjxx = (LinearLayout) mMenuView.findViewById(R.id.layoutBjxx);
                layoutBjxx.setOnClickListener(l);
                LinearLayout layoutFxhy = (LinearLayout) mMenuView.findViewById(R.id.layoutFxhy);
                layoutFxhy.setOnClickListener(l);
            } else if (MenuType == 5){
                mMenuView = inflater.inflate(R.layout.friend_dialog_readfriend, null);
                LinearLayout layoutSqhy = (LinearLayout) mMenuView.findViewById(R.id.layoutSqhy);
                layoutSqhy.setOnClickListener(l);
                LinearLayout layoutSzbz = (LinearLayout) mMenuView.findViewById(R.id.layoutSzbz);
                layoutSzbz.setOnClickListener(l);
            }
        }
        else if (MenuType == 6) {
            // Messages 1 and 2 carry no payload, so the receiver can tell the rows apart only by
            // what.
            OnClickListener l = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    switch (id) {
                        case R.id.layoutMyEWM:
                            mAddFriendHandler.sendEmptyMessage(1);
                            break;
                        case R.id.layoutSsEWM:
                            mAddFriendHandler.sendEmptyMessage(2);
                            break;
                        default:
                            break;
                    }
                    dismiss();
                }
            };
            mMenuView = inflater.inflate(R.layout.friend_dialog_addfriend, null);
            LinearLayout layoutMyEWM = (LinearLayout) mMenuView.findViewById(R.id.layoutMyEWM);
            layoutMyEWM.setOnClickListener(l);
            LinearLayout layoutSsEWM = (LinearLayout) mMenuView.findViewById(R.id.layoutSsEWM);
            layoutSsEWM.setOnClickListener(l);
        }
        else if (MenuType == 7) {
            // Only the delete row is wired; every layout also needs layoutCancel, which is handled
            // after the type branches.
            mMenuView = inflater.inflate(R.layout.friend_dialog_delmesage, null);
            LinearLayout layoutSqdh = (LinearLayout) mMenuView.findViewById(R.id.layoutSqdh);
            layoutSqdh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sent as the resend menu's delete entry sends it: what 2, the position in obj.
                    mDelMessageHandler.obtainMessage(2, mDelPosition).sendToTarget();
                    dismiss();
                }
            });
        }


        // This lookup and the pop_layout lookup in the touch listener assume that every layout
        // above contains both ids.
        LinearLayout layoutCancel = (LinearLayout) mMenuView.findViewById(R.id.layoutCancel);
        layoutCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 销毁弹出框
                dismiss();
            }
        });
        // 设置弹出窗体的View
        this.setContentView(mMenuView);
        // 设置弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        // 实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);

        // 点击弹出框上方的空白区域时关闭
        mMenuView.setOnTouchListener(new View.OnTouchListener() {
            // y is measured in the root's coordinates, and pop_layout's top is measured in its
            // parent's coordinates. For example, with a top of 600, lifting a finger at y 400
            // closes the menu, while lifting at y 700 does not. Returning true consumes every
            // touch that reaches the root.
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int height = mMenuView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                        }
                    }
                return true;
            }
        });
    }

    /**
     * Runs on a new thread each time, so the UI thread never blocks. It reads mReportID and
     * mRelateType when the thread runs, not when the row was tapped.
     */
    private void addReport( String pReportType)
    {
        new Thread() {
            @Override
            public void run() {
                try {
                    // If the cached network state reports no connection, the report is silently
                    // dropped.
                    if (NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp;
                        gApp = GlobalApp.getGlobalApp();
                        AppConfig appcon = gApp.GetAppConfig();
                        Map<String, String> mapPost = new HashMap<>();
                        mapPost.put("SysID", mReportID);
                        mapPost.put("RelateType", mRelateType);
                        mapPost.put("ReportType" , pReportType );
                        mapPost.put("CreateID" , gApp.GetAppConfig().getSysID());

                        // All parameters are encoded into the URL path, so the POST carries no
                        // body.
                        String urlstr = appcon.getGetForumUrl() + "/addReport/" + CommFunClass.getHttpRequestXML(mapPost);
                        final URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        // Limits the wait for the response to 5000 ms; no connect timeout is set,
                        // so the connect step uses the platform default.
                        conn.setReadTimeout(5 * 1000);
                        try {
                            // Reading the response code is what actually sends the request. The
                            // code itself is ignored, and the finally block releases the
                            // connection even when the read fails.
                            conn.getResponseCode();
                        } finally {
                            conn.disconnect();
                        }
                    }
                } catch (Exception e) {
                    // Failures are only printed; the caller never learns whether the report
                    // arrived.
                    e.printStackTrace();
                }
            }
        }.start();
    }

}
