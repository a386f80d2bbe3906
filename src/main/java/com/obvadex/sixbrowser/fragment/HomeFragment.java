package com.obvadex.sixbrowser.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.google.gson.Gson;
import com.gyf.barlibrary.ImmersionBar;
import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.activity.AddHomeRecordActivity;
import com.obvadex.sixbrowser.activity.BookMainActivity;
import com.obvadex.sixbrowser.activity.HomeWebActivity;
import com.obvadex.sixbrowser.activity.WebActivity;
import com.obvadex.sixbrowser.adapter.HomeAdapter;
import com.obvadex.sixbrowser.bean.RecordBean;
import com.obvadex.sixbrowser.bean.TabEntity;
import com.obvadex.sixbrowser.bean.VersionCodeBean;
import com.obvadex.sixbrowser.contant.Constant;
import com.obvadex.sixbrowser.manager.DataManager;
import com.obvadex.sixbrowser.utils.ScreenUtils;
import com.obvadex.sixbrowser.utils.SharedPreferencesUtil;
import com.obvadex.sixbrowser.utils.StatusBarUtil;
import com.obvadex.sixbrowser.webview.RecyclerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class HomeFragment extends BaseFragment {

    @BindView(R.id.view_bar)
    View viewBar;
    @BindView(R.id.img_menu)
    ImageView imgMenu;
    @BindView(R.id.edt_key)
    EditText edtKey;
    @BindView(R.id.tv_search)
    TextView tvSearch;
    @BindView(R.id.recyclerview)
    RecyclerView recyclerview;
    @BindView(R.id.ly_content)
    LinearLayout lyContent;
    @BindView(R.id.checkbox)
    CheckBox checkbox;

    Unbinder unbinder;
    @BindView(R.id.tab)
    CommonTabLayout tab;

    private HomeAdapter mAdapter;
    /**
     * Order matters: for keyword searches, the tab index passed to WebActivity is the position in
     * this array, 0 through 4.
     */
    private String[] mTitles = {"神马", "搜狗", "百度", "360", "必应"};

    private ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();
    private ImmersionBar mImmersionBar;
    private List<RecordBean> recordBeanList;
    /**
     * True while the grid is in delete mode. A long press on a record with a URL sets it, tapping
     * ly_content clears it, and each view initialisation resets it.
     */
    private boolean isDel = false;

    public static HomeFragment getInstance(String title) {
        return new HomeFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    protected void lazyFetchData() {

    }

    @Override
    protected void onInitView(Bundle bundle) {

        // keyboardEnable(true) lets the layout adjust when the soft keyboard opens over the search
        // box, and viewBar serves as the status-bar spacer.
        mImmersionBar = ImmersionBar.with(getActivity());
        mImmersionBar.keyboardEnable(true).navigationBarWithKitkatEnable(false)
                .init();
        ImmersionBar.setStatusBarView(getActivity(), viewBar);
        StatusBarUtil.StatusBarLightMode(getActivity(), StatusBarUtil.StatusBarLightMode(getActivity()));

        for (int i = 0; i < mTitles.length; i++) {
            mTabEntities.add(new TabEntity(mTitles[i], 0, 0));
        }
        tab.setTabData(mTabEntities);

        isDel = false;
        recordBeanList = new ArrayList<>();

        // Records come from DataManager. An entry with an empty URL acts as the add tile, and
        // every other entry is a shortcut.
        recordBeanList = DataManager.getInstance().initHome();
        mAdapter = new HomeAdapter(recordBeanList);
        // The span of 4 here and the 4 given to the decoration should stay equal, so the 20 dp
        // spacing is computed for the same column count.
        recyclerview.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        recyclerview.addItemDecoration(new RecyclerItemDecoration((int) ScreenUtils.dpToPx(20), 4));
        recyclerview.setAdapter(mAdapter);

        String jsonStr = SharedPreferencesUtil.getInstance().getString("update");
        Gson gson = new Gson();
        VersionCodeBean bean = gson.fromJson(jsonStr, VersionCodeBean.class);
        // The checkbox state persists under "home_check" and defaults to checked. Each toggle
        // writes it back immediately.
        boolean homeCheck = SharedPreferencesUtil.getInstance().getBoolean("home_check", true);
        checkbox.setVisibility(View.VISIBLE);
        checkbox.setChecked(homeCheck);
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesUtil.getInstance().putBoolean("home_check", isChecked);
            }
        });
        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {

                // Only records with a non-empty URL enter delete mode, so the add tile cannot be
                // deleted. Returning true consumes the long press.
                if (!"".equals(recordBeanList.get(position).getUrl())) {
                    mAdapter.setIsShowDel(true);
                    isDel = true;
                }


                return true;
            }
        });

        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {


                // An empty URL marks the add tile, which opens the record-entry screen even while
                // delete mode is on.
                if ("".equals(recordBeanList.get(position).getUrl())) {
                    AddHomeRecordActivity.jumpTo(getActivity());
                } else {
                    if (isDel) {
                        // Deletion in DataManager is keyed by the record's time value. The same
                        // position is then dropped from recordBeanList and the whole grid is
                        // redrawn.
                        DataManager.getInstance().deleteHomeTuijian(recordBeanList.get(position).getTime());
                        recordBeanList.remove(position);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        RecordBean recordBean = (RecordBean) adapter.getData()
                                .get(position);
                        // A record with exactly this title opens in HomeWebActivity with its title
                        // and URL, skipping the scheme check below.
                        if ("通知公告".equals(recordBean.getTitle())) {
                            HomeWebActivity.jumpTo(getActivity(),recordBean.getTitle(),recordBean.getUrl());
                        }else{
                            if (URLUtil.isNetworkUrl(recordBean.getUrl())) {
                                WebActivity.jumpTo(getActivity(), recordBean.getUrl());
                            } else {
                                WebActivity.jumpTo(getActivity(), "http://" + recordBean.getUrl());
                            }
                        }


                    }

                }


            }
        });

        edtKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled here. Returning false for other
                // actions leaves them to the editor's default behaviour.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    //隐藏软键盘
                    InputMethodManager imm = (InputMethodManager) edtKey.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden through the focused view's window token before
                    // leaving for WebActivity.
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    String searchkey = edtKey.getText().toString().trim();
                    // Text counts as an address if it matches WEB_URL or URLUtil accepts it. For
                    // example, "news.example.org" matches and is opened as an address, while
                    // "weather today" fails both checks because of its space and no scheme. It is
                    // then sent as a keyword along with the checkbox state, the current tab index
                    // and a visibility flag; the two flags are forced to false when the checkbox
                    // is GONE.
                    if (Patterns.WEB_URL.matcher(searchkey).matches() || URLUtil.isValidUrl(searchkey)) {
                        //是网址了
                        if (URLUtil.isNetworkUrl(searchkey)) {
                            WebActivity.jumpTo(getActivity(), edtKey.getText().toString().trim());
                        } else {
                            WebActivity.jumpTo(getActivity(), "http://" + edtKey.getText().toString().trim());
                        }

                    } else {
                        //就是关键字
                        WebActivity.jumpTo(getActivity(), edtKey.getText().toString().trim(), checkbox.getVisibility() == View.GONE ? false : checkbox.isChecked(), tab.getCurrentTab(), checkbox.getVisibility() == View.GONE ? false : true);
                    }

                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Reloads from DataManager and replaces both the field and the adapter data, so later clicks
     * and deletions index the same list the grid shows.
     */
    private void initData() {
        recordBeanList = DataManager.getInstance().initHome();
        mAdapter.setNewData(recordBeanList);
        mAdapter.notifyDataSetChanged();
    }


    @Override
    protected void onEvent() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Registering here pairs with unregistering in onDestroyView, so the refresh subscriber
        // only receives events while the bound widgets exist.
        EventBus.getDefault().register(this);
        // The Unbinder is kept so onDestroyView can release the view bindings.
        unbinder = ButterKnife.bind(this, rootView);
        ImmersionBar.with(this).statusBarDarkFont(true).init();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers the case where onInitView never ran and no ImmersionBar was
        // created.
        if (mImmersionBar != null) {
            mImmersionBar.destroy();
        }
    }

    @OnClick({R.id.tv_search, R.id.img_menu, R.id.ly_content})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tv_search:
                String searchkey = edtKey.getText().toString().trim();
                if (Patterns.WEB_URL.matcher(searchkey).matches() || URLUtil.isValidUrl(searchkey)) {
                    //是网址了
                    if (searchkey.contains("http")) {
                        WebActivity.jumpTo(getActivity(), edtKey.getText().toString().trim());
                    } else {
                        WebActivity.jumpTo(getActivity(), "http://" + edtKey.getText().toString().trim());
                    }

                } else {
                    //就是关键字
                    WebActivity.jumpTo(getActivity(), edtKey.getText().toString().trim(), checkbox.getVisibility() == View.GONE ? false : checkbox.isChecked(), tab.getCurrentTab(), checkbox.getVisibility() == View.GONE ? false : true);
                }


                break;
            case R.id.img_menu:
                // Opens the menu through the static mainActivity field of BookMainActivity.
                BookMainActivity.mainActivity.toOpenMenu();
                break;
            case R.id.ly_content:
                // Tapping the content area leaves delete mode: delete markers are hidden and item
                // clicks navigate again.
                mAdapter.setIsShowDel(false);
                isDel = false;
                break;
        }

    }

    /**
     * Runs on the main thread for events posted with the HOME_TUIJIAN tag. The message text is
     * ignored and the grid is simply reloaded.
     */
    @Subscriber(mode = ThreadMode.MAIN, tag = Constant.HOME_TUIJIAN)
    public void refresh(String message) {
        initData();
    }


}
