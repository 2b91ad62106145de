/*
 * Shows a bottom sheet of help contacts, each row with a button that opens the dialer on its
 * number. Construction loads the contact rows. If ReservoirHelper holds cached rows, the dialog is
 * shown at once; otherwise a wait dialog appears. Either way, the constructor then requests fresh
 * contacts from CommunityServer for the current house's community. The reply is handled on the
 * main thread: a non-empty reply replaces the shared row list, caches it, and shows or rebinds the
 * dialog, while an empty reply clears the cache and dismisses. In onCreate, bindAdapter must run
 * before initRecyclerView, because the recycler takes the adapter that bindAdapter builds.
 */
package com.rentafen.icommunity.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rentafen.icommunity.R;
import com.rentafen.icommunity.application.CommunityApplication;
import com.rentafen.icommunity.biz.response.CallHelp;
import com.rentafen.icommunity.biz.server.CommunityServer;
import com.rentafen.icommunity.store.ReservoirHelper;
import com.rentafen.icommunity.ui.adapter.UniversalAdapter;
import com.rentafen.icommunity.util.DialogUtil;
import com.rentafen.icommunity.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog that can open itself: callers construct it, and show() may happen inside the
 * constructor or later from the server callback.
 */
public class CallHelpDialog extends Dialog {

    /**
     * The one list read by the adapter's binder and by the header. loadCallHelps clears and
     * refills it in place rather than replacing it.
     */
    private ArrayList<CallHelp> callHelps;

    private UniversalAdapter<CallHelp> adapter;

    private Activity activity;

    /**
     * Created in loadCallHelps, which the constructor runs, so it is non-null by the time onCreate
     * reaches initRecyclerView.
     */
    private CommunityServer server = null;

    public CallHelpDialog(Activity activity) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.activity = activity;
        // Because this call may show the dialog, onCreate can run before the constructor returns;
        // activity must already be assigned, which is why it is set first.
        loadCallHelps();
    }

    /**
     * Builds a new adapter on every call, so a rebind after fresh data replaces the old one. The
     * binder reads each row from callHelps by position.
     */
    private void bindAdapter() {
        adapter = new UniversalAdapter<CallHelp>(callHelps, R.layout.item_call_help, new UniversalAdapter.OnBindViewListener<CallHelp>() {
            @Override
            public void onBindView(UniversalAdapter<CallHelp>.ViewHolder holder, int position) {
                CallHelp item = callHelps.get(position);
                TextView callNameTv = holder.itemView.findViewById(R.id.tv_call_name);
                callNameTv.setText(item.getTypeName());
                TextView callTelTv = holder.itemView.findViewById(R.id.tv_call_tel);
                callTelTv.setText(item.getPhone());
                // Type 0 is the mobile row made by buildCallHelpList. Its label set just above is
                // overwritten with the phone_single string resource.
                if (item.getType() == 0) {
                    TextView phoneTitle = holder.itemView.findViewById(R.id.tv_call_name);
                    phoneTitle.setText(R.string.phone_single);

                }
                // The icon is chosen by position, not type. Rows 1 to 3 get the second icon, and
                // row 0 keeps the layout's default.
                if (position == 1 || position == 2 || position == 3) {
                    holder.itemView.findViewById(R.id.view_type).setBackgroundResource(R.mipmap.zhsq_help_icon02);
                }
                holder.itemView.findViewById(R.id.iv_call).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobclickAgent.onEvent(activity,"nj_call_detail");
                        // ACTION_DIAL only opens the dialer with the number filled in, for example
                        // "tel:" followed by the row's phone. The user still places the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + item.getPhone()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    }
                });
            }
        });
        adapter.refresh(callHelps);
        // The header is filled only when rows exist. On an empty list it keeps whatever the layout
        // shows.
        if (callHelps.size() != 0) {
            TextView policeTitle = findViewById(R.id.community_police);
            policeTitle.setText(activity.getResources().getString(R.string.community_police));
            TextView policeName = findViewById(R.id.police_name);
            // The contact name is read from row 0, the only row buildCallHelpList gives a contact
            // name.
            policeName.setText(callHelps.get(0).getContactName());
        }
    }

    private void initRecyclerView() {
        server.initContext(activity);
        RecyclerView recyclerView = findViewById(R.id.rv_call_help_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Needs adapter to be set already. If bindAdapter has not run, the recycler gets null.
        recyclerView.setAdapter(adapter);
    }

    /**
     * Makes the window span the full width and wrap its content height, with a vertical offset
     * equal to the screen height in pixels (for example 1920 on a 1080 by 1920 display).
     */
    private void adjustWindow() {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int mScreenHeight = displayMetrics.heightPixels;
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.x = 0;
        layoutParams.y = mScreenHeight;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Hands the edited attributes back to the window so the new size and offset take effect.
        onWindowAttributesChanged(layoutParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_call_help);

        // The order matters: the cancel button and header are looked up in the layout set just
        // above, and the adapter must exist before the recycler is given it.
        setupCancelButton();
        bindAdapter();
        initRecyclerView();
        adjustWindow();
        setCanceledOnTouchOutside(true);
    }

    private void setupCancelButton() {
        // The button id comes from the takephoto library's resources, so dialog_call_help must
        // contain a view with that id.
        View cancel = findViewById(com.jph.takephoto.R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    private void loadCallHelps(){
        server = new CommunityServer();
        callHelps = new ArrayList<>();
        // Cached rows let the sheet appear without waiting. With no cache the user sees only a
        // wait hint until the reply arrives.
        if(ReservoirHelper.INSTANCE.getCallHelpList() != null && ReservoirHelper.INSTANCE.getCallHelpList().size() != 0){
            List<CallHelp> list = ReservoirHelper.INSTANCE.getCallHelpList();
            callHelps.clear();
            callHelps.addAll(list);
            show();
        }else{
            DialogUtil.showById(activity, R.string.hint_wait);
        }
        //获取求助人员和号码
        server.sendGetHelpContactRequest(CommunityApplication.getInstance().getCurrentHouse().getCommunityId(),
                new CommunityServer.OnGetHelpContactListener() {
                    @Override
                    public void response(@NotNull String code, @NotNull String message, List<CallHelp> callHelpList) {
                        // The reply is posted to the main looper because every branch touches
                        // views or dialogs.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Every reply, failed or not, closes the wait hint opened above.
                                DialogUtil.dismiss();
                                // A code of "0" or "null" counts as failure: the server's message
                                // is toasted and the current rows and cache are left as they are.
                                if (code.equals("0") || code.equals("null")) {
                                    ToastUtil.show(activity, message);
                                } else {
                                    if(callHelpList.size() != 0){
                                        List<CallHelp> list = buildCallHelpList(callHelpList);
                                        callHelps.clear();
                                        callHelps.addAll(list);
                                        // The built rows, not the raw reply, are cached, so the
                                        // next open can show them directly.
                                        ReservoirHelper.INSTANCE.setCallHelpList(list);
                                        // The dialog may already be showing: then its list and
                                        // header are rebound to the new rows instead of a second show().
                                        if(!isShowing()){
                                            show();
                                        }else{
                                            bindAdapter();
                                            initRecyclerView();
                                        }
                                    }else{
                                        // An empty reply removes the stale cache as well, so the
                                        // next open waits on the server again.
                                        ToastUtil.show(activity, R.string.hint_call_help_building);
                                        ReservoirHelper.INSTANCE.deleteCallHelpList();
                                        dismiss();
                                    }
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Flattens only the first record of the reply into up to four dial rows: the mobile row
     * always, then the supervision, hospital and personal phones, each only when not an empty
     * string. For example, a record with a mobile and a hospital phone but empty other fields
     * gives two rows, typed 0 and 2, sitting at positions 0 and 1. Type and position therefore
     * differ whenever a field is skipped.
     */
    private List<CallHelp> buildCallHelpList(List<CallHelp> callHelpList){
        List<CallHelp> list = new ArrayList<>();
        if(callHelpList.size() == 0){
            return list;
        }

        CallHelp help = new CallHelp();
        help.setType(0);
        // Only this first row carries the contact name, which bindAdapter shows in the header.
        help.setContactName(callHelpList.get(0).getContactName());
        help.setTypeName("手机");
        help.setPhone(callHelpList.get(0).getPhone());
        list.add(help);

        if(!callHelpList.get(0).getSupervisePhone().equals("")){
            CallHelp help1 = new CallHelp();
            help1.setType(1);
            help1.setTypeName("监督电话");
            help1.setPhone(callHelpList.get(0).getSupervisePhone());
            list.add(help1);
        }

        if(!callHelpList.get(0).getTelephoneHospital().equals("")){
            CallHelp help2 = new CallHelp();
            help2.setType(2);
            help2.setTypeName("社区医院电话");
            help2.setPhone(callHelpList.get(0).getTelephoneHospital());
            list.add(help2);
        }

        if(!callHelpList.get(0).getPersionPhone().equals("")){
            CallHelp help3 = new CallHelp();
            help3.setType(3);
            help3.setTypeName("物业个人手机");
            help3.setPhone(callHelpList.get(0).getPersionPhone());
            list.add(help3);
        }

        return list;
    }
}
