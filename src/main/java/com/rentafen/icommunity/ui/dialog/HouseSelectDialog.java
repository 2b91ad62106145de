/*
 * Shows a window listing the given houses, marks the row whose id matches the selected id, and
 * hands a tapped house to the listener before cancelling itself. The constructor only stores its
 * arguments. onCreate builds everything in order: it sets the layout, wires the cancel and
 * bind-house entries, creates the adapter from the stored list, attaches it to the RecyclerView
 * and then resizes the window. Every row tap and the bind-house tap end by calling cancel().
 */
package com.rentafen.icommunity.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rentafen.icommunity.R;
import com.rentafen.icommunity.biz.response.House;
import com.rentafen.icommunity.biz.server.HouseServer;
import com.rentafen.icommunity.ui.activity.MyHouseAddActivity;
import com.rentafen.icommunity.ui.adapter.UniversalAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class HouseSelectDialog extends Dialog {

    private String tag = "MyHouseDialog";
    private Activity activity;
    private HouseServer houseServer = null;

    private UniversalAdapter<House> houseAdapter;

    /**
     * May be null, in which case no adapter is created and the list shows no rows; the row binder
     * indexes this same list by adapter position.
     */
    private ArrayList<House> houses;
    private OnHouseSelectedListener listener;
    /**
     * Compared with each house id through equals, so a null value leaves every check mark hidden.
     */
    private String selectedHouseId;
    /**
     * Only the value 2002 is tested, in initRecyclerView.
     */
    private int mode;

    public interface OnHouseSelectedListener {
        void onHouseSelected(House myHouse);
    }

    /**
     * No views exist yet; they are looked up in onCreate, which uses every stored field.
     */
    public HouseSelectDialog(Activity activity, int mode, @Nullable ArrayList<House> houses, @Nullable String selectedHouseId, OnHouseSelectedListener listener) {
        super(activity, R.style.ActionSheetDialogStyle);

        this.activity = activity;
        this.mode = mode;
        this.houses = houses;
        this.selectedHouseId = selectedHouseId;
        this.listener = listener;
    }


    /**
     * 设置对话框大小
     */
    private void adjustWindowLayout() {

        // 屏幕宽高
        DisplayMetrics dm = new DisplayMetrics();
        // Measures the activity's display, so the offset below follows the host screen's pixel
        // height.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int winHeight = dm.heightPixels;

        // 获取窗口对象及参数
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.x = 0;
        // The vertical offset equals the full screen height, e.g. 1920 on a 1080x1920 display.
        lp.y = winHeight; // 新位置Y坐标
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度

        // 将属性设置给窗体
        onWindowAttributesChanged(lp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first, because every later findViewById looks up ids inside this layout.
        setContentView(R.layout.dialog_my_house);

        initViews();
        setupClickListeners();

        // Must run before initRecyclerView, which attaches houseAdapter; reversed, the list would
        // get a null adapter.
        initAdapter();
        initRecyclerView();

        // Runs after setContentView so the new attributes apply to the window that now holds the
        // layout.
        adjustWindowLayout();
        setCanceledOnTouchOutside(true);
    }

    private void setupClickListeners() {
        // The cancel button id comes from the takephoto library's R class, not the app's own R.
        findViewById(com.jph.takephoto.R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        findViewById(R.id.ll_bound_house).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Logs the event before leaving, then opens the add screen and closes this dialog.
                MobclickAgent.onEvent(activity, "nj_house_bind","home");
                Intent intent = new Intent(activity, MyHouseAddActivity.class);
                activity.startActivity(intent);
                cancel();
            }
        });
    }

    private void initAdapter() {
        if(houses == null){
            return;
        }
        houseAdapter = new UniversalAdapter<>(houses, R.layout.item_my_house, new UniversalAdapter.OnBindViewListener<House>() {

            @Override
            public void onBindView(UniversalAdapter<House>.ViewHolder holder, final int position) {
                // Captured as final so the click listener below reports the house this row was
                // bound to.
                final House house = houses.get(position);
                ((TextView)holder.itemView.findViewById(R.id.tv_community_name)).setText(house.getCommunityName());
                ((TextView)holder.itemView.findViewById(R.id.tv_house_name)).setText(house.getHouseName());
                // Calls equals on the house id, so each House needs a non-null id here.
                if(house.getHouseId().equals(selectedHouseId)){
                    holder.itemView.findViewById(R.id.civ_checked).setVisibility(View.VISIBLE);
                }else{
                    holder.itemView.findViewById(R.id.civ_checked).setVisibility(View.GONE);
                }
                // Set again on every bind, so a recycled row view always reports its current
                // house.
                holder.itemView.findViewById(R.id.rl_root).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MobclickAgent.onEvent(activity, "nj_house_change");
                        // The listener is not null-checked in the constructor, so it must be
                        // supplied.
                        listener.onHouseSelected(house);
                        cancel();
                    }
                });
            }
        });
    }

    private void initRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.rv_content);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(houseAdapter);
        // In this mode the "bind house" entry is hidden
        if (mode == 2002) {
            findViewById(R.id.ll_bound_house).setVisibility(View.GONE);
        }
    }

    private void initViews() {
    }
}
