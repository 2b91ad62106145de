/*
 * Shows an address picker with eight levels (area, city, district, street, estate, build, unit,
 * house) as a dialog: a row of tabs sits above one RecyclerView. Picking an item at the current
 * level writes its name into that level's tab. It then asks HouseServer for the item's children by
 * its id, reveals the next tab and advances level. Each response is posted to the main looper and
 * fills that level's cached list and displayList, the single list the adapter shows. Tapping a
 * visible tab returns to that level, shows its cached list again and hides every deeper tab.
 * Picking at the last level closes the dialog and passes all names, the picked id and the cached
 * lists to the registered listener.
 */
package com.rentafen.icommunity.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rentafen.icommunity.R;
import com.rentafen.icommunity.biz.response.Address;
import com.rentafen.icommunity.biz.server.HouseServer;
import com.rentafen.icommunity.ui.adapter.UniversalAdapter;
import com.rentafen.icommunity.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds all picker state in fields shared by the click listeners and the network callbacks. Every
 * callback is posted to the main looper, so fields are only read and written on the UI thread.
 */
public class SelectAddressDialog extends Dialog{
    private String TAG = "SelectAddressDialog";

    private Activity activity;

    private HouseServer houseServer;

    private UniversalAdapter<Address> adapter;

    /**
     * Tab text views, indexed by level from 0 to 7. The order must match viewIds and the level
     * numbers passed to switchLevel, because both arrays are read at the same index.
     */
    private int[] tvIds = { R.id.tv_area, R.id.tv_house_city, R.id.tv_house_district, R.id.tv_house_street,
                            R.id.tv_house_estate, R.id.tv_build, R.id.tv_unit, R.id.tv_house };

    /**
     * Indicator views under each tab, in the same level order as tvIds. Only the indicator of the
     * current level is made visible.
     */
    private int[] viewIds = { R.id.view_area, R.id.view_house_city, R.id.view_house_district, R.id.view_house_street,
                              R.id.view_house_estate, R.id.view_build, R.id.view_unit, R.id.view_house_address };

    /**
     * Current level, from 0 to 7. It indexes tvIds and viewIds, and it decides which request an
     * item click sends. It starts at 0, matching the first request for the top-level list.
     */
    private int level = 0;
    /**
     * Per-level caches of the children fetched for the item picked one level up. A tab click
     * redisplays one of these without a new request, and each is replaced when a new parent is
     * picked.
     */
    private ArrayList<Address> areaList;
    private ArrayList<Address> cityList;
    private ArrayList<Address> districtList;
    private ArrayList<Address> streetList;
    private ArrayList<Address> estateList;
    private ArrayList<Address> buildList;
    private ArrayList<Address> unitList;
    private ArrayList<Address> houseList;

    /**
     * The list handed to the adapter, which reads it by position in onBindView. It is always
     * cleared and refilled in place rather than reassigned, so the adapter keeps pointing at it;
     * each change is followed by adapter.refresh.
     */
    private ArrayList<Address> displayList;

    private TextView areaText, cityText, districtText, streetText,estateText, buildText, unitText, houseText;

    private String addressSummary;

    /**
     * Filled only by the restore methods, from the caller's areas list, and passed as the first
     * list to onAddressListsChanged. It is not filled from the first request, which fills
     * areaList.
     */
    private ArrayList<Address> savedAreas;

    /**
     * Keeps the activity both for its window metrics in setWindowLayout and as the context for
     * HouseServer and for toasts.
     */
    public SelectAddressDialog(Activity activity) {
        super(activity, R.style.ActionSheetDialogStyle);

        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_address);

        // Creates the lists and starts the first request, so the area level fills in as soon as
        // the response arrives.
        initLists();

        bindClickListeners();

        initAdapter();

        // Finds the tab text views that later clicks write to. None are touched before a click or
        // a response, so it is enough that they are set by the end of onCreate.
        initViews();

        // The window size and position are set after setContentView, once the dialog's window and
        // its attributes are in place.
        setWindowLayout();
        setCanceledOnTouchOutside(true);
    }

    /**
     * Shows the indicator for the given level and records that level. Callers first hide the old
     * indicator through clearAddressSelectors, which reads this.level, so the field is updated
     * only at the end.
     */
    private void switchAddressSelector(int level) {  //显示指定级别的指示条并渐显
        TextView selectedTextView = findViewById(tvIds[level]);
        View selectedView = findViewById(viewIds[level]);
        selectedView.setVisibility(View.VISIBLE);

        // Fades the new indicator in from 10% to full opacity over 300 ms.
        AlphaAnimation animation = new AlphaAnimation(0.1f, 1.0f);
        animation.setDuration(300);
        selectedView.setAnimation(animation);

        this.level = level;
    }

    /**
     * Hides the indicator of the level stored in this.level. It must run before
     * switchAddressSelector changes that field, or the wrong indicator would be hidden.
     */
    private void clearAddressSelectors() {
        TextView selectedTextView = findViewById(tvIds[level]);
        findViewById(viewIds[level]).setVisibility(View.INVISIBLE);
    }

    /**
     * Creates every list before any callback can use them, then sends the first request for the
     * top-level list with the id "0".
     */
    private void initLists() {
        savedAreas = new ArrayList<>();
        areaList = new ArrayList<>();
        cityList = new ArrayList<>();
        districtList = new ArrayList<>();
        streetList = new ArrayList<>();
        estateList = new ArrayList<>();
        buildList = new ArrayList<>();
        unitList = new ArrayList<>();
        houseList = new ArrayList<>();
        displayList = new ArrayList<>();

        houseServer = new HouseServer();
        houseServer.initContext(activity);
        // The listener may be called off the UI thread, so the body is posted to a main-looper
        // handler before it touches lists or views.
        houseServer.sendFindAreaRequest("0", new HouseServer.OnSelectAddressListener() {
            @Override
            public void response(@NonNull String code, @NonNull final String message, final List<Address> list) {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // When the code equals "0" the response is dropped without a message, and
                        // the area level stays empty.
                        if (code.equals("0")) {
                            return;
                        }
                        // A null list leaves areaList and the display unchanged. Otherwise both
                        // are replaced, and the area list is shown because level starts at 0.
                        if (list != null) {
                            areaList.clear();
                            areaList.addAll(list);
                            displayList.clear();
                            displayList.addAll(areaList);
                            adapter.refresh(displayList);
                        }
                    }
                });
            }
        });
    }

    /**
     * Wires one click handler to the back arrow and one to each tab. Each handler returns to its
     * level, shows that level's cached list again, hides the tabs of all deeper levels and resets
     * their texts to the hint.
     */
    private void bindClickListeners() {
        findViewById(R.id.imv_back_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // switchLevel does nothing if this is already the current level, but the list is
                // still refilled below. Tapping the current tab therefore only redisplays its
                // list.
                switchLevel(0);
                displayList.clear();
                displayList.addAll(areaList);
                adapter.refresh(displayList);

                findViewById(R.id.ll_city).setVisibility(View.GONE);
                findViewById(R.id.ll_district).setVisibility(View.GONE);
                findViewById(R.id.ll_house_street).setVisibility(View.GONE);
                findViewById(R.id.ll_house_estate).setVisibility(View.GONE);
                findViewById(R.id.ll_build).setVisibility(View.GONE);
                findViewById(R.id.ll_unit).setVisibility(View.GONE);
                findViewById(R.id.ll_house).setVisibility(View.GONE);

                // Resets the city to unit tabs to the hint. areaText and houseText keep their last
                // values.
                cityText.setText(R.string.hint_pls_select);
                districtText.setText(R.string.hint_pls_select);
                streetText.setText(R.string.hint_pls_select);
                estateText.setText(R.string.hint_pls_select);
                buildText.setText(R.string.hint_pls_select);
                unitText.setText(R.string.hint_pls_select);
            }
        });
        // Returns to the city level. For example, after a district and a street were picked, this
        // hides the district to house tabs and resets their texts, while cityList still holds the
        // cities fetched for the chosen area.
        findViewById(R.id.ll_city).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchLevel(1);
                displayList.clear();
                displayList.addAll(cityList);
                adapter.refresh(displayList);

                findViewById(R.id.ll_district).setVisibility(View.GONE);
                findViewById(R.id.ll_house_street).setVisibility(View.GONE);
                findViewById(R.id.ll_house_estate).setVisibility(View.GONE);
                findViewById(R.id.ll_build).setVisibility(View.GONE);
                findViewById(R.id.ll_unit).setVisibility(View.GONE);
                findViewById(R.id.ll_house).setVisibility(View.GONE);

                districtText.setText(R.string.hint_pls_select);
                streetText.setText(R.string.hint_pls_select);
                estateText.setText(R.string.hint_pls_select);
                buildText.setText(R.string.hint_pls_select);
                unitText.setText(R.string.hint_pls_select);
            }
        });
        findViewById(R.id.ll_district).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchLevel(2);
                displayList.clear();
                displayList.addAll(districtList);
                adapter.refresh(displayList);

                findViewById(R.id.ll_house_street).setVisibility(View.GONE);
                findViewById(R.id.ll_house_estate).setVisibility(View.GONE);
                findViewById(R.id.ll_build).setVisibility(View.GONE);
                findViewById(R.id.ll_unit).setVisibility(View.GONE);
                findViewById(R.id.ll_house).setVisibility(View.GONE);

                streetText.setText(R.string.hint_pls_select);
                estateText.setText(R.string.hint_pls_select);
                buildText.setText(R.string.hint_pls_select);
                unitText.setText(R.string.hint_pls_select);
            }
        });
        findViewById(R.id.ll_house_street).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchLevel(3);
                displayList.clear();
                displayList.addAll(streetList);
                adapter.refresh(displayList);

                findViewById(R.id.ll_house_estate).setVisibility(View.GONE);
                findViewById(R.id.ll_build).setVisibility(View.GONE);
                findViewById(R.id.ll_unit).setVisibility(View.GONE);
                findViewById(R.id.ll_house).setVisibility(View.GONE);

                estateText.setText(R.string.hint_pls_select);
                buildText.setText(R.string.hint_pls_select);
                unitText.setText(R.string.hint_pls_select);
            }
        });
        findViewById(R.id.ll_house_estate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchLevel(4);
                displayList.clear();
                displayList.addAll(estateList);
                adapter.refresh(displayList);

                findViewById(R.id.ll_build).setVisibility(View.GONE);
                findViewById(R.id.ll_unit).setVisibility(View.GONE);
                findViewById(R.id.ll_house).setVisibility(View.GONE);

                buildText.setText(R.string.hint_pls_select);
                unitText.setText(R.string.hint_pls_select);
            }
        });
        findViewById(R.id.ll_build).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchLevel(5);
                displayList.clear();
                displayList.addAll(buildList);
                adapter.refresh(displayList);

                findViewById(R.id.ll_unit).setVisibility(View.GONE);
                findViewById(R.id.ll_house).setVisibility(View.GONE);

                unitText.setText(R.string.hint_pls_select);
            }
        });
        // Returns to the unit level and hides only the house tab. No text is reset here, so
        // unitText keeps the name picked before.
        findViewById(R.id.ll_unit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchLevel(6);
                displayList.clear();
                displayList.addAll(unitList);
                adapter.refresh(displayList);

                findViewById(R.id.ll_house).setVisibility(View.GONE);
            }
        });
        // House is the deepest level, so there is no deeper tab to hide and nothing to reset.
        findViewById(R.id.ll_house).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchLevel(7);
                displayList.clear();
                displayList.addAll(houseList);
                adapter.refresh(displayList);
            }
        });
    }

    /**
     * Builds the adapter over displayList. Each row shows an address name, and a click on a row
     * moves the picker one level deeper, or finishes it at the last level.
     */
    private void initAdapter() {
        adapter = new UniversalAdapter<>(displayList, R.layout.item_select_address,
                new UniversalAdapter.OnBindViewListener<Address>() {
                    @Override
                    public void onBindView(final UniversalAdapter<Address>.ViewHolder holder,
                                           final int position) {
                        // The row's address is captured when the row is bound, so the click below
                        // acts on the item shown at that moment, even if displayList changes
                        // later.
                        final Address address = displayList.get(position);
                        ((TextView)holder.itemView.findViewById(R.id.tv_address)).setText(address.getName());
                        holder.itemView.findViewById(R.id.ll_select)
                                       .setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Empties the list at once, so old items cannot be
                                                // tapped again while the request for the next level
                                                // is running.
                                                displayList.clear();
                                                adapter.refresh(displayList);

                                                // The branch follows the level at the time of the
                                                // click. Each branch names its tab, requests the
                                                // children of the picked id, reveals the next tab
                                                // and calls switchLevel with the next number. The
                                                // response arrives later, when level already points
                                                // at the new tab. For example, picking a district at
                                                // level 2 sets districtText, requests its streets,
                                                // shows the street tab and sets level to 3.
                                                if (level == 0) {
                                                    areaText.setText(address.getName());

                                                    // Levels 0 to 2 use sendFindAreaRequest with the
                                                    // picked id. The deeper levels each use their own
                                                    // request method.
                                                    houseServer.sendFindAreaRequest(address.getId(), new HouseServer.OnSelectAddressListener() {
                                                        @Override
                                                        public void response(@NonNull String code, @NonNull final String message, @Nullable final List<Address> list) {
                                                            final Handler handler = new Handler(Looper.getMainLooper());
                                                            handler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // When the code equals "0" the server message is
                                                                    // shown as a toast, and the list stays as the click
                                                                    // left it.
                                                                    if (code.equals("0")) {
                                                                        ToastUtil.show(activity, message);
                                                                    } else {
                                                                        cityList.clear();
                                                                        cityList.addAll(list);
                                                                        // Adds to displayList without clearing it first; it
                                                                        // relies on the clear done at click time. The city,
                                                                        // district and street branches work this way, while
                                                                        // the estate, build and unit responses clear
                                                                        // displayList themselves.
                                                                        displayList.addAll(cityList);
                                                                        adapter.refresh(displayList);
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                                    // The tab is revealed before switchLevel, so the
                                                    // delayed scroll in switchLevel can reach it.
                                                    findViewById(R.id.ll_city).setVisibility(View.VISIBLE);

                                                    switchLevel(1);
                                                } else if (level == 1) {
                                                    cityText.setText(address.getName());

                                                    houseServer.sendFindAreaRequest(address.getId(), new HouseServer.OnSelectAddressListener() {
                                                        @Override
                                                        public void response(@NonNull String code, @NonNull final String message, @Nullable final List<Address> list) {
                                                            final Handler handler = new Handler(Looper.getMainLooper());
                                                            handler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (code.equals("0")) {
                                                                        ToastUtil.show(activity, message);
                                                                    } else {
                                                                        districtList.clear();
                                                                        districtList.addAll(list);
                                                                        displayList.addAll(districtList);
                                                                        adapter.refresh(displayList);
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                                    findViewById(R.id.ll_district).setVisibility(View.VISIBLE);

                                                    switchLevel(2);
                                                } else if (level == 2) {
                                                    districtText.setText(address.getName());

                                                    houseServer.sendFindAreaRequest(address.getId(), new HouseServer.OnSelectAddressListener() {
                                                        @Override
                                                        public void response(@NonNull String code, @NonNull final String message, @Nullable final List<Address> list) {
                                                            final Handler handler = new Handler(Looper.getMainLooper());
                                                            handler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (code.equals("0")) {
                                                                        ToastUtil.show(activity, message);
                                                                    } else {
                                                                        streetList.clear();
                                                                        streetList.addAll(list);
                                                                        displayList.addAll(streetList);
                                                                        adapter.refresh(displayList);
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                                    findViewById(R.id.ll_house_street).setVisibility(View.VISIBLE);

                                                    switchLevel(3);
                                                } else if (level == 3) {
                                                    streetText.setText(address.getName());

                                                    // From the street level on, each level calls a
                                                    // different HouseServer method, always with the
                                                    // picked item's id as the only argument.
                                                    houseServer.sendFindAllByAreaIdRequest(address.getId(), new HouseServer.OnSelectAddressListener() {
                                                        @Override
                                                        public void response(@NonNull String code, @NonNull final String message, @Nullable final List<Address> list) {
                                                            final Handler handler = new Handler(Looper.getMainLooper());
                                                            handler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (code.equals("0")) {
                                                                        ToastUtil.show(activity, message);
                                                                    } else {
                                                                        estateList.clear();
                                                                        estateList.addAll(list);
                                                                        displayList.addAll(estateList);
                                                                        adapter.refresh(displayList);
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                                    findViewById(R.id.ll_house_estate).setVisibility(View.VISIBLE);

                                                    switchLevel(4);
                                                } else if (level == 4) {
                                                    estateText.setText(address.getName());

                                                    // At the estate level the next request fills
                                                    // buildList, which the build tab and
                                                    // restoreBuildSelection show.
                                                    houseServer.sendFindAllByCommunityStageIdRequest(address.getId(), new HouseServer.OnSelectAddressListener() {
                                                        @Override
                                                        public void response(@NonNull String code, @NonNull final String message, @Nullable final List<Address> list) {
                                                            final Handler handler = new Handler(Looper.getMainLooper());
                                                            handler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (code.equals("0")) {
                                                                        ToastUtil.show(activity, message);
                                                                    } else {
                                                                        buildList.clear();
                                                                        buildList.addAll(list);
                                                                        // This response clears displayList before filling
                                                                        // it, so anything added to it between the click and
                                                                        // the reply is dropped.
                                                                        displayList.clear();
                                                                        displayList.addAll(buildList);
                                                                        adapter.refresh(displayList);
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });

                                                    // Reveals the build tab and moves the indicator to
                                                    // level 5, before the buildings have arrived.
                                                    findViewById(R.id.ll_build).setVisibility(View.VISIBLE);

                                                    switchLevel(5);
                                                } else if (level == 5) {
                                                    buildText.setText(address.getName());

                                                    houseServer.sendFindAllByBuildIdRequest(address.getId(), new HouseServer.OnSelectAddressListener() {
                                                        @Override
                                                        public void response(@NonNull String code, @NonNull final String message, @Nullable final List<Address> list) {
                                                            final Handler handler = new Handler(Looper.getMainLooper());
                                                            handler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (code.equals("0")) {
                                                                        ToastUtil.show(activity, message);
                                                                    } else {
                                                                        unitList.clear();
                                                                        unitList.addAll(list);
                                                                        displayList.clear();
                                                                        displayList.addAll(unitList);
                                                                        adapter.refresh(displayList);
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                                    findViewById(R.id.ll_unit).setVisibility(View.VISIBLE);

                                                    switchLevel(6);
                                                } else if (level == 6) {
                                                    unitText.setText(address.getName());

                                                    houseServer.sendFindAllByBuildUnitIdRequest(address.getId(), new HouseServer.OnSelectAddressListener() {
                                                        @Override
                                                        public void response(@NonNull String code, @NonNull final String message, @Nullable final List<Address> list) {
                                                            final Handler handler = new Handler(Looper.getMainLooper());
                                                            handler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (code.equals("0")) {
                                                                        ToastUtil.show(activity, message);
                                                                    } else {
                                                                        houseList.clear();
                                                                        houseList.addAll(list);
                                                                        displayList.clear();
                                                                        displayList.addAll(houseList);
                                                                        adapter.refresh(displayList);
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                                    findViewById(R.id.ll_house).setVisibility(View.VISIBLE);

                                                    switchLevel(7);
                                                } else {
                                                    // The deepest level: no more requests are sent. The
                                                    // house name is written and the dialog is closed
                                                    // before the listener is told.
                                                    houseText.setText(address.getName());

                                                    // cancel() dismisses the dialog. The text views
                                                    // still keep their values, so they can be read
                                                    // below.
                                                    cancel();

                                                    String tag = TAG;
                                                    String logMessage = "-->> " + areaText.getText() +
                                                                estateText.getText() +
                                                                houseText.getText();

                                                    // Without a listener, the pick only closes the
                                                    // dialog and nothing is passed on.
                                                    if (listener != null) {
                                                        // Sends the tab texts in level order, followed by
                                                        // the picked house's id. City, district and street
                                                        // are converted with toString and trimmed, while the
                                                        // other texts are joined to "" without trimming.
                                                        listener.onAddressSelected("" + areaText.getText(),
                                                                cityText.getText().toString().trim(),
                                                                districtText.getText().toString().trim(),
                                                                streetText.getText().toString().trim(),
                                                                "" + estateText.getText(),
                                                                "" + buildText.getText(),
                                                                "" + unitText.getText(),
                                                                "" + houseText.getText(),
                                                                address.getId());
                                                        // Hands over the cached lists so the caller can give
                                                        // them back to a restore method later. savedAreas
                                                        // stands in for the area list here.
                                                        listener.onAddressListsChanged(savedAreas,
                                                                cityList,districtList,streetList,
                                                                estateList, buildList, unitList, houseList);
                                                    }
                                                }
                                            }
                                        });
                    }
                });
    }

    /**
     * Attaches the adapter to a vertical list and looks up the tab text views that the click
     * handlers and restore methods write to.
     */
    private void initViews() {
        RecyclerView rvAddressList = findViewById(R.id.rv_address_list);
        // The layout manager is set before the adapter so the list can lay out its rows as soon as
        // data arrives.
        rvAddressList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        rvAddressList.setAdapter(adapter);

        areaText = findViewById(R.id.tv_area);
        cityText = findViewById(R.id.tv_house_city);
        districtText = findViewById(R.id.tv_house_district);
        streetText  = findViewById(R.id.tv_house_street);
        estateText = findViewById(R.id.tv_house_estate);
        buildText = findViewById(R.id.tv_build);
        unitText = findViewById(R.id.tv_unit);
        houseText = findViewById(R.id.tv_house);
    }

    /**
     * Places the dialog along the bottom of the screen at full width, with a height that fits its
     * content.
     */
    private void setWindowLayout() {
        // 设置Dialog从窗体底部弹出
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.x = 0; // 新位置X坐标
        // Sets y to the full screen height in pixels from the display metrics. The window is kept
        // inside the screen, so this pushes it as far down as it can go.
        lp.y = screenHeight; // 新位置Y坐标
        // The cast leaves the value unchanged: MATCH_PARENT and WRAP_CONTENT are already int
        // constants.
        lp.width = ((int) (WindowManager.LayoutParams.MATCH_PARENT)); // 宽度
        lp.height = ((int) (WindowManager.LayoutParams.WRAP_CONTENT)); // 高度

        // Hands the edited params back to the dialog, which applies them to its window.
        onWindowAttributesChanged(lp);
    }

    /**
     * Moves the tab indicator to the given level and scrolls the tab row to its right end. It
     * keeps level and the indicators in step but does not touch the list or the visibility of any
     * tab.
     */
    private void switchLevel(int level) {
        // Guards against hiding and re-showing the same indicator. Asking for the current level
        // leaves everything as it is, with no fade and no scroll.
        if (this.level != level) {
            clearAddressSelectors();
            switchAddressSelector(level);

            // Runs after a 100 ms delay, by which time the tab made visible just before the call
            // has normally been laid out and has widened the scroll range. The offset 2000 is
            // larger than the row, and HorizontalScrollView clamps it to the furthest position, so
            // the row ends at its last tab.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((HorizontalScrollView)findViewById(R.id.hs_selector))
                            .smoothScrollTo(2000, 0);
                }
            }, 100);
        }
    }

    /**
     * Opens the dialog at the district level with the districts already cached, and shows the city
     * and district tabs while hiding deeper ones. show() runs onCreate on the first call, so the
     * views and lists exist by the time they are used below.
     */
    public void showDistrictLevel() {
        show();
        switchLevel(2);
        displayList.clear();
        displayList.addAll(districtList);
        adapter.refresh(displayList);

        findViewById(R.id.ll_city).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_district).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_house_street).setVisibility(View.GONE);
        findViewById(R.id.ll_house_estate).setVisibility(View.GONE);
        findViewById(R.id.ll_build).setVisibility(View.GONE);
        findViewById(R.id.ll_unit).setVisibility(View.GONE);
        findViewById(R.id.ll_house).setVisibility(View.GONE);
    }

    /**
     * Opens the dialog at the top level with the areas from the first request and hides every
     * deeper tab. The tab texts keep whatever they held before.
     */
    public void showAreaLevel() {
        show();
        switchLevel(0);
        displayList.clear();
        displayList.addAll(areaList);
        adapter.refresh(displayList);

        findViewById(R.id.ll_city).setVisibility(View.GONE);
        findViewById(R.id.ll_district).setVisibility(View.GONE);
        findViewById(R.id.ll_house_street).setVisibility(View.GONE);
        findViewById(R.id.ll_house_estate).setVisibility(View.GONE);
        findViewById(R.id.ll_build).setVisibility(View.GONE);
        findViewById(R.id.ll_unit).setVisibility(View.GONE);
        findViewById(R.id.ll_house).setVisibility(View.GONE);
    }

    /**
     * Reopens the picker at the street level from lists and names the caller kept, for example
     * from an earlier onAddressListsChanged call. areaText is not changed.
     */
    public void restoreStreetSelection(ArrayList<Address> areas,
                                       ArrayList<Address> cities,
                                       ArrayList<Address> districts,
                                       ArrayList<Address> streets,
                                       String cityName,
                                       String districtName,
                                       String streetName) {
        // savedAreas and the text views are created in onCreate, so this method must run after the
        // dialog has been shown at least once.
        savedAreas.clear();
        savedAreas.addAll(areas);

        cityList.clear();
        cityList.addAll(cities);
        districtList.clear();
        districtList.addAll(districts);
        streetList.clear();
        streetList.addAll(streets);
        cityText.setText(cityName);
        districtText.setText(districtName);
        streetText.setText(streetName);

        // show() comes after the fields are filled, and switchLevel and the list refresh come
        // after show(). The indicator then moves on a dialog that is already visible.
        show();
        switchLevel(3);
        displayList.clear();
        displayList.addAll(streetList);
        adapter.refresh(displayList);

        findViewById(R.id.ll_city).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_district).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_house_street).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_house_estate).setVisibility(View.GONE);
        findViewById(R.id.ll_build).setVisibility(View.GONE);
        findViewById(R.id.ll_unit).setVisibility(View.GONE);
        findViewById(R.id.ll_house).setVisibility(View.GONE);
    }
    /**
     * Same as restoreStreetSelection but one level deeper. It also restores the estates and the
     * estate name, then opens on the estate list with the city to estate tabs visible.
     */
    public void restoreEstateSelection(ArrayList<Address> areas,
                                       ArrayList<Address> cities,
                                       ArrayList<Address> districts,
                                       ArrayList<Address> streets,
                                       ArrayList<Address> estates,
                                       String cityName,
                                       String districtName,
                                       String streetName,
                                       String estateName) {
        savedAreas.clear();
        savedAreas.addAll(areas);

        cityList.clear();
        cityList.addAll(cities);
        districtList.clear();
        districtList.addAll(districts);
        streetList.clear();
        streetList.addAll(streets);
        estateList.clear();
        estateList.addAll(estates);
        cityText.setText(cityName);
        districtText.setText(districtName);
        streetText.setText(streetName);
        estateText.setText(estateName);

        show();
        switchLevel(4);
        displayList.clear();
        displayList.addAll(estateList);
        adapter.refresh(displayList);

        findViewById(R.id.ll_city).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_district).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_house_street).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_house_estate).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_build).setVisibility(View.GONE);
        findViewById(R.id.ll_unit).setVisibility(View.GONE);
        findViewById(R.id.ll_house).setVisibility(View.GONE);
    }

    /**
     * Restores only the estate and build levels and opens on the buildings. The city, district and
     * street lists, texts and tab visibility are left as they were, and only the estate and build
     * tabs are shown.
     */
    public void restoreBuildSelection(ArrayList<Address> areas,
                                      ArrayList<Address> estates,
                                      ArrayList<Address> builds,
                                      String estateName,
                                      String buildName) {
        savedAreas.clear();
        savedAreas.addAll(areas);

        estateList.clear();
        estateList.addAll(estates);
        buildList.clear();
        buildList.addAll(builds);
        estateText.setText(estateName);
        buildText.setText(buildName);

        show();
        switchLevel(5);
        displayList.clear();
        displayList.addAll(buildList);
        adapter.refresh(displayList);

        // Shows the estate and build tabs and hides the deeper unit and house tabs, so the visible
        // row ends at the level being restored.
        findViewById(R.id.ll_house_estate).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_build).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_unit).setVisibility(View.GONE);
        findViewById(R.id.ll_house).setVisibility(View.GONE);
    }

    /**
     * Restores every level below area, including the house name, and opens on the house list with
     * all tabs visible. A house tap then finishes the pick through the last branch of the item
     * click.
     */
    public void restoreHouseSelection(ArrayList<Address> areas,
                                      ArrayList<Address> cities,
                                      ArrayList<Address> districts,
                                      ArrayList<Address> streets,
                                      ArrayList<Address> estates,
                                      ArrayList<Address> builds,
                                      ArrayList<Address> units,
                                      ArrayList<Address> houses,
                                      String cityName,
                                      String districtName,
                                      String streetName,
                                      String estateName,
                                      String buildName,
                                      String unitName,
                                      String houseName) {
        savedAreas.clear();
        savedAreas.addAll(areas);

        cityList.clear();
        cityList.addAll(cities);
        districtList.clear();
        districtList.addAll(districts);
        streetList.clear();
        streetList.addAll(streets);
        estateList.clear();
        estateList.addAll(estates);
        buildList.clear();
        buildList.addAll(builds);
        unitList.clear();
        unitList.addAll(units);
        houseList.clear();
        houseList.addAll(houses);
        cityText.setText(cityName);
        districtText.setText(districtName);
        streetText.setText(streetName);
        estateText.setText(estateName);
        buildText.setText(buildName);
        unitText.setText(unitName);
        houseText.setText(houseName);

        // The fields are filled before show(), which matches the order in the other restore
        // methods. It relies on onCreate having already run, as the other restore methods do.
        show();
        switchLevel(7);
        displayList.clear();
        displayList.addAll(houseList);
        adapter.refresh(displayList);

        findViewById(R.id.ll_city).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_district).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_house_street).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_house_estate).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_build).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_unit).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_house).setVisibility(View.VISIBLE);
    }

    /**
     * Callback fired once, when an item is picked at the house level, just after the dialog is
     * cancelled.
     */
    public interface OnAddressSelectedListener {
        //返回 选择项的名字 选择项的ID 等
        void onAddressSelected(String areaName,
                               String cityName,
                               String districtName,
                               String communityName,
                               String communityStage,
                               String build,
                               String buildUnit,
                               String building,
                               String id);

        /**
         * Receives the cached lists in level order, the same lists a restore method accepts.
         * Passing them back lets the picker reopen without fetching them again.
         */
        void onAddressListsChanged(ArrayList<Address> areaList,
                                   ArrayList<Address> cityList,
                                   ArrayList<Address> districtList,
                                   ArrayList<Address> streetList,
                                   ArrayList<Address> estateList,
                                   ArrayList<Address> buildList,
                                   ArrayList<Address> unitList,
                                   ArrayList<Address> houseList);
    }
    /**
     * Set through setListener and may stay null, in which case the final pick is not reported.
     */
    private OnAddressSelectedListener listener;

    /**
     * Can be called at any time before the final pick, because the listener is only read when a
     * house is chosen.
     */
    public void setListener(OnAddressSelectedListener listener) {
        this.listener = listener;
    }
}
