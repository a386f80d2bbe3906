/*
 * Runs a full-screen paged text reader with a chapter catalog drawer, slide-in menus, display
 * settings and read-aloud control. onCreate first loads saved preferences and the InfoBean passed
 * under the extra "KEY" through initParams, then inflates the layout, and only after that wires
 * the views, because initViews reads backgroundColor, isNight and infoBean. Book state (chapter
 * list and position in infoBean) and display state (fontSize, lineHeight, backgroundColor,
 * isNight, currentBattery) are shared fields that setReader copies into a newly built
 * OverlappedWidget whenever a setting changes. Read-aloud runs in two directions: the widget hands
 * text to ReadAloudService through ReadListener.readAloud, and the bound service reports status,
 * timer and page turns back through the listener installed in initServiceConn. Several protected
 * methods are left empty so that a subclass can react to page, chapter, failure and exit events.
 */
package com.obvadex.sixbrowser.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.adapter.CatalogAdapter;
import com.obvadex.sixbrowser.bean.ChapterBean;
import com.obvadex.sixbrowser.bean.InfoBean;
import com.obvadex.sixbrowser.service.ReadAloudService;
import com.obvadex.sixbrowser.txtview.OnReadStateChangeListener;
import com.obvadex.sixbrowser.txtview.OverlappedWidget;
import com.obvadex.sixbrowser.utils.ParamsUtils;
import com.obvadex.sixbrowser.utils.ScreenUtils;
import com.obvadex.sixbrowser.utils.ToastUtils;
import com.obvadex.sixbrowser.webview.DragFloatActionButton;

import java.util.HashMap;

import org.simple.eventbus.EventBus;

public class BaseReadActivity extends AppCompatActivity {

    /**
     * ButterKnife fills these three fields during ButterKnife.bind in onCreate, after
     * setContentView; until then they are null.
     */
    @BindView(R.id.container)
    RelativeLayout container;
    @BindView(R.id.fl_gg)
    RelativeLayout flGg;
    @BindView(R.id.tv_gg_stype)
    ImageView tvGgStype;

    /**
     * The drawer holds the chapter list (ll_left). It is locked closed in initViews, so the
     * catalog button is the way to open it.
     */
    protected DrawerLayout drawerLayout;
    protected ActionBarDrawerToggle drawerToggle;

    protected LinearLayout ll_top, ll_left;
    protected RelativeLayout ll_bottom;
    protected LinearLayout ll_fonts;
    protected LinearLayout ll_settings;
    protected LinearLayout ll_speechs;

    /**
     * Frame that holds the single OverlappedWidget; setReader clears it and adds a new widget on
     * each rebuild.
     */
    protected FrameLayout fl_reader;
    protected ListView lv_list;

    protected ImageView iv_night;

    protected TextView tv_name;
    protected LinearLayout ll_info;
    protected ImageView iv_back;
    protected ImageView iv_more;
    protected TextView tv_detail;
    protected TextView tv_url;
    protected TextView tv_open;
    protected TextView tv_refresh;
    protected LinearLayout ly_disorder;
    protected LinearLayout ly_backwards;

    protected LinearLayout ll_catalog;
    protected LinearLayout ll_setting;
    protected LinearLayout ll_font;
    protected LinearLayout ll_night;
    protected LinearLayout ll_speech;
    protected TextView tv_night;

    protected TextView tv_last;
    protected TextView tv_next;
    protected SeekBar sb_range;

    protected TextView tv_speed;
    protected TextView tv_timer;
    protected SeekBar sb_speed;
    protected SeekBar sb_timer;
    protected TextView tv_voice;
    protected TextView tv_pause;
    protected TextView tv_close;

    protected SeekBar sb_light;
    protected CheckBox cb_light;
    protected TextView tv_size_min;
    protected TextView tv_size_plus;
    protected ImageView iv_space_min;
    protected ImageView iv_space_middle;
    protected ImageView iv_space_max;
    protected TextView tv_color_1;
    protected TextView tv_color_2;
    protected TextView tv_color_3;
    protected TextView tv_color_4;
    protected TextView tv_color_5;
    protected TextView tv_color_6;

    protected Switch tv_keepon_val;
    protected Switch tv_dynamic_val;
    protected Switch tv_alwaysnext_val;
    protected Switch tv_voicenext_val;
    protected View ll_play;

    /**
     * Draggable floating buttons found in initViews; this class only looks them up.
     */
    protected DragFloatActionButton shezhiView,shujiaView;

    protected View mErrorView;
    protected View loadmoreView;
    protected LayoutInflater inflater;
    protected RelativeLayout rly_loading;

    /**
     * Display state loaded from ParamsUtils in initParams and read by setReader on every rebuild.
     * fontSize is in pixels, lineHeight is a multiplier such as 1.4, and backgroundColor is a
     * "#rrggbb" string for Color.parseColor.
     */
    protected boolean isNight;
    protected String backgroundColor;
    protected int fontSize;
    protected double lineHeight;
    /**
     * Battery percentage shown by the reader. It holds 50 until the first battery broadcast
     * arrives, and setReader passes it to each new widget.
     */
    protected int currentBattery = 50;
    /**
     * Set to the current time in onPause; no shown method reads it.
     */
    protected long splashTime=0;

    protected OverlappedWidget ow_reader;
    protected InfoBean infoBean;
    protected CatalogAdapter catalogAdapter;

    /**
     * The range seek bar looks up posAddMap with the key progress + seekPosition to get an
     * address. This class reads posAddMap but never writes to either map.
     */
    protected HashMap<Integer, Integer> addPosMap = new HashMap<>();
    protected HashMap<Integer, Integer> posAddMap = new HashMap<>();
    protected int seekPosition = 0;

    /**
     * Read once when the activity object is built, which is before onCreate. The speed slider maps
     * it as progress = rate * 2 - 2, so 1.0 gives 0 and 2.0 gives 2.
     */
    private float speedRate = ParamsUtils.getSpeedRate();
    /**
     * True only between a user-started read in speechStatus and the next ReadListener.readAloud
     * call, which sends it to the service and clears it.
     */
    protected boolean aloudButton;
    /**
     * Read-aloud state, set to 0 locally and otherwise by the service through setStatus.
     * speechStatus pauses on 1, resumes on 2 and starts a new read on any other value. showMenu
     * shows the speech panel whenever it is non-zero.
     */
    protected int aloudStatus;

    /**
     * conn is built in initServiceConn. isBind holds the result of bindService so that onDestroy
     * and the service's stop callback only unbind after a bind succeeded, and clear it so the
     * unbind runs once.
     */
    protected ServiceConnection conn;
    protected Intent readAloudIntent;
    protected boolean isBind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is undone in onDestroy.
        EventBus.getDefault().register(this);
        // The order matters here: initParams must come before initViews, which parses
        // backgroundColor and reads infoBean.getName(). initLight and keepScreenOn only touch the
        // window and preferences, so they can run before the layout exists.
        keepScreenOn();
        initLight();
        initParams();
        // Hides the status bar before the content view is set, so the layout is first laid out
        // full-screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideBottomUIMenu();

        setContentView(R.layout.activity_txt);

        ButterKnife.bind(this);

        // initServiceConn and readAloudIntent are set after the views are wired, but both are only
        // used from click handlers and widget callbacks, which fire later.
        initViews();
        initInfo();
        initServiceConn();
        // Every startService from ReadListener.readAloud and the bind in speechStatus use this
        // same intent and action, so extras put on it in readAloud stay on it between calls.
        readAloudIntent = new Intent(this, ReadAloudService.class);
        readAloudIntent.setAction("newReadAloud");
    }
    /**
     * Empty hook called once from onCreate, right after initViews.
     */
    protected void initInfo() {

    }
    /**
     * Empty hook called by showMenu each time the top and bottom bars are shown.
     */
    protected void setSeekBar() {

    }

    // 修正位置
    protected void revisePosition() {
        // Clamps the chapter position into the chapter list. For example, with 10 chapters a
        // position of 12 becomes 9 and a position of -3 becomes 0.
        if (infoBean.getPosition() < 0) {
            infoBean.setPosition(0);
        } else if (infoBean.getPosition() >= infoBean.getList().size()) {
            infoBean.setPosition(infoBean.getList().size() - 1);
        }
    }

    protected void initViews() {
        inflater = LayoutInflater.from(this);
        // The load-more footer is inflated with no parent and starts hidden; this method does not
        // attach it to any list.
        loadmoreView = inflater.inflate(R.layout.load_more, null);
        loadmoreView.setVisibility(View.GONE);
        drawerLayout = (DrawerLayout) findViewById(R.id.txt_drawer);
        // LOCKED_CLOSED blocks opening the drawer by swipe. The openDrawer and closeDrawer calls
        // made from the code still work.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Both description resource ids are 0. Each time the drawer opens or closes, the options
        // menu is invalidated so it is rebuilt.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                BaseReadActivity.this.invalidateOptionsMenu();
            }

            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                BaseReadActivity.this.invalidateOptionsMenu();
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
        ll_left = (LinearLayout) findViewById(R.id.txt_left);

        fl_reader = (FrameLayout) findViewById(R.id.txt_reader);
        // Color.parseColor throws on a string it cannot parse, so backgroundColor must already be
        // loaded by initParams. In night mode this background is replaced when the night toggle is
        // used, and the widget draws its own dark background.
        fl_reader.setBackgroundColor(Color.parseColor(backgroundColor));
        lv_list = (ListView) findViewById(R.id.txt_list);
        tv_refresh=(TextView)findViewById(R.id.txt_refresh);
        ly_disorder=(LinearLayout)findViewById(R.id.ly_disorder);
        ly_backwards=(LinearLayout)findViewById(R.id.ly_backwards);

        ll_top = (LinearLayout) findViewById(R.id.txt_top);
        ll_bottom = (RelativeLayout) findViewById(R.id.txt_bottom);
        ll_fonts = (LinearLayout) findViewById(R.id.txt_fonts);
        ll_settings = (LinearLayout) findViewById(R.id.txt_settings);
        ll_speechs =(LinearLayout) findViewById(R.id.txt_speechs);

        tv_night = (TextView) findViewById(R.id.night_text);
        iv_night = (ImageView) findViewById(R.id.night_image);
        iv_back = (ImageView) findViewById(R.id.top_back);
        tv_name = (TextView) findViewById(R.id.top_name);
        iv_more = (ImageView) findViewById(R.id.top_more);
        tv_detail = (TextView) findViewById(R.id.top_detail);
        ll_info = (LinearLayout) findViewById(R.id.top_info);
        tv_url = (TextView)findViewById(R.id.top_url);
        tv_open = (TextView) findViewById(R.id.top_open);

        ll_catalog = (LinearLayout) findViewById(R.id.bottom_catalog);
        ll_setting = (LinearLayout) findViewById(R.id.bottom_download);
        ll_font = (LinearLayout) findViewById(R.id.bottom_setting);
        ll_night = (LinearLayout) findViewById(R.id.bottom_night);
        ll_speech = (LinearLayout) findViewById(R.id.bottom_speech);

        tv_last = (TextView) findViewById(R.id.range_last);
        tv_next = (TextView) findViewById(R.id.range_next);
        sb_range = (SeekBar) findViewById(R.id.range_seekbar);

        tv_speed = (TextView) findViewById(R.id.speech_speed_val);
        tv_timer = (TextView) findViewById(R.id.speech_timer_val);
        sb_speed = (SeekBar) findViewById(R.id.speech_speed);
        sb_timer = (SeekBar) findViewById(R.id.speech_timer);
        tv_voice = (TextView) findViewById(R.id.speech_voice);
        tv_pause = (TextView) findViewById(R.id.speech_pause);
        tv_close = (TextView) findViewById(R.id.speech_close);

        sb_light = (SeekBar) findViewById(R.id.light_seekbar);
        cb_light = (CheckBox) findViewById(R.id.light_auto);
        tv_size_min = (TextView) findViewById(R.id.size_min);
        tv_size_plus = (TextView) findViewById(R.id.size_plus);
        iv_space_min = (ImageView) findViewById(R.id.space_min);
        iv_space_middle = (ImageView) findViewById(R.id.space_middle);
        iv_space_max = (ImageView) findViewById(R.id.space_max);
        tv_color_1 = (TextView) findViewById(R.id.color_1);
        tv_color_2 = (TextView) findViewById(R.id.color_2);
        tv_color_3 = (TextView) findViewById(R.id.color_3);
        tv_color_4 = (TextView) findViewById(R.id.color_4);
        tv_color_5 = (TextView) findViewById(R.id.color_5);
        tv_color_6 = (TextView) findViewById(R.id.color_6);

        tv_keepon_val = (Switch) findViewById(R.id.setting_keepon_val);
        tv_dynamic_val = (Switch) findViewById(R.id.setting_dynamic_val);
        tv_alwaysnext_val = (Switch) findViewById(R.id.setting_alwaysnext_val);
        tv_voicenext_val = (Switch) findViewById(R.id.setting_voicenext_val);
        rly_loading=(RelativeLayout)findViewById(R.id.rly_loading);
        ll_play=(View) findViewById(R.id.ll_play);

        shezhiView=(DragFloatActionButton)findViewById(R.id.circle_shezhi);
        shujiaView=(DragFloatActionButton)findViewById(R.id.circle_shujia);
        // All menus start hidden: hideMenu hides the two bars and the next lines hide the three
        // panels. The first center tap then goes through changeMenuView to showMenu.
        hideMenu();
        ll_fonts.setVisibility(View.GONE);
        ll_settings.setVisibility(View.GONE);
        ll_speechs.setVisibility(View.GONE);
        // When night mode is saved, the night button starts by offering day mode, and the bars
        // take the night colors.
        if (isNight) {
            iv_night.setImageResource(R.mipmap.read_day);
            tv_night.setText("白天");
            setNightMode();
        }

        tv_name.setText(infoBean.getName());


        // Choosing a catalog row closes the drawer, copies that chapter's position into infoBean
        // and hands the chapter to the openChapter hook.
        lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(ll_left);
                ChapterBean chapterBean = (ChapterBean) parent.getAdapter().getItem(position);
                infoBean.setPosition(chapterBean.getPosition());
                openChapter(chapterBean);
            }
        });
        // The animations are loaded after the listeners are attached. That works because they are
        // only used once a click or tap arrives.
        setToolbar();
        setFont();
        setSet();
        setSpeech();
        menuTopIn = AnimationUtils.loadAnimation(this, R.anim.anim_readbook_top_in);
        menuBottomIn = AnimationUtils.loadAnimation(this, R.anim.anim_readbook_bottom_in);
        menuTopOut = AnimationUtils.loadAnimation(this, R.anim.anim_readbook_top_out);
        menuBottomOut = AnimationUtils.loadAnimation(this, R.anim.anim_readbook_bottom_out);
    }

    /**
     * Empty hook called when a chapter is picked from the catalog list.
     */
    protected void openChapter(ChapterBean chapterBean) {

    }

    /**
     * Shows infoBean's current chapter. With hideMenu set, it first calls changeMenuView, which
     * toggles the menus rather than only hiding them. A new widget is built when none exists or
     * when isRefresh is set. Otherwise it jumps to infoBean's position, but only once the widget
     * reports isPrepared; before that the call does nothing.
     */
    protected void setReader(boolean isRefresh, boolean hideMenu) {
        if (hideMenu) {
            changeMenuView();
        }
        if (ow_reader == null || isRefresh) {
            // Each rebuild gives the widget the live infoBean and a new ReadListener, so the
            // widget's page and chapter events reach the hooks below.
            ow_reader = new OverlappedWidget(this, infoBean, new ReadListener());

            ow_reader.setFontSize(fontSize, (float) lineHeight);
            ow_reader.setBattery(currentBattery);
            // Night mode always uses a #111111 background with grey text. Day mode uses the chosen
            // backgroundColor with darker body text.
            if (isNight) {
                ow_reader.init("#111111");
                ow_reader.setTextColor(Color.parseColor("#808080"), Color.parseColor("#808080"));
            } else {
                ow_reader.init(backgroundColor);
                ow_reader.setTextColor(Color.parseColor("#444444"), Color.parseColor("#808080"));
            }
            // Clearing the frame before adding keeps exactly one reader widget on screen after a
            // rebuild.
            fl_reader.removeAllViews();
            fl_reader.addView(ow_reader);
        } else {
            if (ow_reader.isPrepared) {
                ow_reader.jumpToChapter(infoBean.getPosition());
            }
        }
    }

    protected void setToolbar() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preExit();
            }
        });
        // Tapping the catalog button again closes the drawer. Before opening, it highlights and
        // scrolls to the current chapter and toggles the menu, which hides the bars if they are
        // shown. This relies on catalogAdapter having been assigned, since this class does not set
        // it.
        ll_catalog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(ll_left)) {
                    drawerLayout.closeDrawer(ll_left);
                } else {
                    catalogAdapter.setSelected(infoBean.getPosition());
                    catalogAdapter.notifyDataSetChanged();
                    lv_list.setSelection(infoBean.getPosition());
                    changeMenuView();
                    drawerLayout.openDrawer(ll_left);
                }
            }
        });
        // The line-spacing pressed state and the color check mark are refreshed before the font
        // panel appears. changeMenuView hides the bars first, so the panel takes their place.
        ll_font.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSpaceStatus();
                setThemeStatus();
                changeMenuView();
                ll_fonts.setVisibility(View.VISIBLE);
                ll_fonts.startAnimation(menuBottomIn);
            }
        });
        // Flips night mode and rebuilds the widget with setReader(true, true), which also toggles
        // the menu. After the rebuild it recolors the bars and the navigation bar for the new
        // mode.
        ll_night.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNight) {
                    isNight = false;
                    tv_night.setText("夜间");
                    fl_reader.setBackgroundColor(Color.parseColor(backgroundColor));
                    iv_night.setImageResource(R.mipmap.read_night);
                    setReader(true, true);
                } else {
                    isNight = true;
                    tv_night.setText("白天");
                    fl_reader.setBackgroundColor(Color.parseColor("#111111"));
                    iv_night.setImageResource(R.mipmap.read_day);
                    setReader(true, true);
                }
                setNightMode();
                setNavigationColor();
            }
        });
        ll_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMenuView();
                ll_settings.setVisibility(View.VISIBLE);
                ll_settings.startAnimation(menuBottomIn);
            }
        });
        ll_speech.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMenuView();
                speechStatus();
            }
        });
    }

    /**
     * The speed label and slider start from speedRate. For example, a rate of 1.5 shows "1.5"
     * before the unit and puts the slider at 1.
     */
    protected void setSpeech() {
        tv_speed.setText(speedRate + "倍");
        sb_speed.setProgress((int) ((speedRate * 2) - 2));
        tv_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speechStatus();
            }
        });
        // Stops the service and resets the local state and pause label at once, without waiting
        // for the service to report a status. changeMenuView here closes the speech panel.
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMenuView();

                ReadAloudService.stop(BaseReadActivity.this);
                aloudStatus = 0;
                tv_pause.setText("暂停朗读");
            }
        });
        // Opens the system text-to-speech settings screen by its action string. If no activity
        // handles that action, the exception is only logged.
        tv_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent("com.android.settings.TTS_SETTINGS");
                    BaseReadActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        sb_timer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (progress != 0) {
                        // Each step is ten minutes, so progress 3 sets a 30-minute timer. Progress
                        // 0 shows the off label and turns the service's timer off.
                        int time = progress * 10;
                        ReadAloudService.setTimer(BaseReadActivity.this, time);
                        tv_timer.setText(time + "分钟");
                    } else {
                        ReadAloudService.setTimer(BaseReadActivity.this, 0);
                        tv_timer.setText("关闭");
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sb_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Float division turns the slider into half-step rates: progress 0 gives 1.0,
                    // 1 gives 1.5 and 3 gives 2.5. The rate is saved, shown and sent to the
                    // running service.
                    speedRate = 1 + (float) progress / 2;
                    ParamsUtils.setSpeedRate(speedRate);
                    tv_speed.setText(speedRate + "倍");
                    ReadAloudService.speed(BaseReadActivity.this, speedRate);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }
    /**
     * Starts, pauses or resumes reading aloud. If the service is not running, the status is forced
     * to 0 first, so a stale status of 1 or 2 cannot send pause or resume to a service that is
     * gone.
     */
    private void speechStatus(){
        if(!ReadAloudService.running){
            aloudStatus=0;
        }
        switch(aloudStatus){
            case 1:
                ReadAloudService.pause(this);
                tv_pause.setText("继续朗读");
                break;
            case 2:
                ReadAloudService.resume(this);
                tv_pause.setText("暂停朗读");
                break;
            // Starts a fresh read: the flag marks the next text sent by ReadListener.readAloud as
            // user-started, the widget is told to start, and the service is bound so its listener
            // can report back. ow_reader must already exist here.
            default:
                aloudButton=true;
                ow_reader.readAloudStart();
                isBind =bindService(readAloudIntent,conn,BIND_AUTO_CREATE);
                break;
        }
    }
    /**
     * Each switch is set from its saved preference before any listener is attached, so these
     * initial setChecked calls do not write back to ParamsUtils.
     */
    protected void setSet() {
        tv_alwaysnext_val.setChecked(ParamsUtils.isAlwaysNext());
        tv_voicenext_val.setChecked(ParamsUtils.isVoiceNext());
        tv_keepon_val.setChecked(ParamsUtils.isKeepOn());
        tv_dynamic_val.setChecked(ParamsUtils.isDynamicMode());
        tv_alwaysnext_val.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ParamsUtils.setAlwaysNext(isChecked);
            }
        });
        tv_voicenext_val.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ParamsUtils.setVoiceNext(isChecked);
            }
        });
        tv_keepon_val.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The keep-screen-on flag is applied right away by re-reading the saved value.
                ParamsUtils.setKeepOn(isChecked);
                keepScreenOn();
            }
        });
        tv_dynamic_val.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ParamsUtils.setDynamicMode(isChecked);
            }
        });
    }

    /**
     * Picks the night or day primary color and applies it to the top bar, the bottom bar, the font
     * panel and the settings panel.
     */
    protected void setNightMode() {
        int colorId;
        if (isNight) {
            colorId = R.color.colorPrimaryNight;
        } else {
            colorId = R.color.colorPrimary;
        }
        ll_top.setBackgroundColor(ContextCompat.getColor(this, colorId));
        ll_bottom.setBackgroundColor(ContextCompat.getColor(this, colorId));
        ll_fonts.setBackgroundColor(ContextCompat.getColor(this, colorId));
        ll_settings.setBackgroundColor(ContextCompat.getColor(this, colorId));
    }

    protected void setFont() {
        // The bounds checks keep the position within 0 to size - 1, so taps at the first or last
        // chapter do nothing. setReader(false, true) then jumps inside the existing widget and
        // toggles the menu.
        tv_last.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoBean.getPosition() > 0) {
                    infoBean.setPosition(infoBean.getPosition() - 1);
                    setReader(false, true);
                }
            }
        });
        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoBean.getPosition() < infoBean.getList().size() - 1) {
                    infoBean.setPosition(infoBean.getPosition() + 1);
                    setReader(false, true);
                }
            }
        });
        // While dragging, the bar only updates infoBean's address. For example, with seekPosition
        // 100 and progress 5 it looks up key 105. A missing key or an address of 0 or less leaves
        // the address unchanged. The widget is rebuilt once, when the drag ends.
        sb_range.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (posAddMap != null && posAddMap.size() != 0) {
                        int position = progress + seekPosition;
                        int address = 0;
                        if (posAddMap.get(position) != null) {
                            address = posAddMap.get(position);
                        }
                        if (address > 0) {
                            infoBean.setAddress(address);
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setReader(true, false);
            }
        });

        // Moving the brightness slider only changes the window when manual brightness is on.
        // setLight then also saves the new level.
        sb_light.setProgress(ParamsUtils.getScreenLight());
        sb_light.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (ParamsUtils.isSetLight()) {
                        setLight(seekBar.getProgress());
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // A checked box means follow the system, so the saved flag is its inverse. Checking it
        // applies the system brightness from getLight, which setLight also saves as the stored
        // level. Unchecking it reapplies the saved level.
        cb_light.setChecked(!ParamsUtils.isSetLight());
        cb_light.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ParamsUtils.setSetLight(!isChecked);
                if (isChecked) {
                    setLight(getLight());
                } else {
                    setLight(ParamsUtils.getScreenLight());
                }
            }
        });
        tv_size_min.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Font size moves in steps of 2 dp converted to pixels, and is saved back in dp
                // with a "px" suffix to match the parsing in initParams. For example, at density
                // 2, a saved "16px" is 32 px, a plus tap makes it 36 px and saves "18px".
                fontSize -= ScreenUtils.dpToPxInt(2);
                ParamsUtils.setFontSize(ScreenUtils.pxToDpInt(fontSize) + "px");
                setReader(true, false);
            }
        });
        tv_size_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fontSize += ScreenUtils.dpToPxInt(2);
                ParamsUtils.setFontSize(ScreenUtils.pxToDpInt(fontSize) + "px");
                setReader(true, false);
            }
        });
        // The three spacing presets are 1.4, 1.7 and 2.0. Each is saved as its decimal string,
        // such as "1.4", and setSpaceStatus compares against the same values.
        iv_space_min.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lineHeight = 1.4;
                ParamsUtils.setLineHeight(lineHeight + "");
                setReader(true, false);
            }
        });
        iv_space_middle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lineHeight = 1.7;
                ParamsUtils.setLineHeight(lineHeight + "");
                setReader(true, false);
            }
        });
        iv_space_max.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lineHeight = 2.0;
                ParamsUtils.setLineHeight(lineHeight + "");
                setReader(true, false);
            }
        });
        // Each of the six swatches clears every check mark, marks itself, saves its color,
        // repaints the frame and rebuilds the widget. setThemeStatus has to use the same six
        // strings to find the saved swatch again.
        tv_color_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetColor();
                tv_color_1.setText("√");
                backgroundColor = "#fafafa";
                ParamsUtils.setBackgroundColor(backgroundColor);
                fl_reader.setBackgroundColor(Color.parseColor(backgroundColor));
                setReader(true, false);
            }
        });
        tv_color_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetColor();
                tv_color_2.setText("√");
                backgroundColor = "#efc0d6";
                ParamsUtils.setBackgroundColor(backgroundColor);
                fl_reader.setBackgroundColor(Color.parseColor(backgroundColor));
                setReader(true, false);
            }
        });
        tv_color_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetColor();
                tv_color_3.setText("√");
                backgroundColor = "#d5efd2";
                ParamsUtils.setBackgroundColor(backgroundColor);
                fl_reader.setBackgroundColor(Color.parseColor(backgroundColor));
                setReader(true, false);
            }
        });
        tv_color_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetColor();
                tv_color_4.setText("√");
                backgroundColor = "#bed0d6";
                ParamsUtils.setBackgroundColor(backgroundColor);
                fl_reader.setBackgroundColor(Color.parseColor(backgroundColor));
                setReader(true, false);
            }
        });
        tv_color_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetColor();
                tv_color_5.setText("√");
                backgroundColor = "#e6dbbf";
                ParamsUtils.setBackgroundColor(backgroundColor);
                fl_reader.setBackgroundColor(Color.parseColor(backgroundColor));
                setReader(true, false);
            }
        });
        tv_color_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetColor();
                tv_color_6.setText("√");
                backgroundColor = "#dcdcdc";
                ParamsUtils.setBackgroundColor(backgroundColor);
                fl_reader.setBackgroundColor(Color.parseColor(backgroundColor));
                setReader(true, false);
            }
        });
    }

    /**
     * Clears the check mark on all six swatches before one is marked.
     */
    protected void resetColor() {
        tv_color_1.setText("");
        tv_color_2.setText("");
        tv_color_3.setText("");
        tv_color_4.setText("");
        tv_color_5.setText("");
        tv_color_6.setText("");
    }

    /**
     * Shows the current spacing preset as pressed. A line height other than the three presets
     * leaves all three pressed states as they were.
     */
    protected void setSpaceStatus() {
        if (lineHeight == 1.4) {
            iv_space_min.setPressed(true);
            iv_space_middle.setPressed(false);
            iv_space_max.setPressed(false);
        } else if (lineHeight == 1.7) {
            iv_space_min.setPressed(false);
            iv_space_middle.setPressed(true);
            iv_space_max.setPressed(false);
        } else if (lineHeight == 2) {
            iv_space_min.setPressed(false);
            iv_space_middle.setPressed(false);
            iv_space_max.setPressed(true);
        }
    }

    /**
     * Only adds a check mark and never clears one, so it depends on the marks already being clear.
     * A saved color outside the six presets marks nothing.
     */
    protected void setThemeStatus() {
        if (backgroundColor.equals("#fafafa")) {
            tv_color_1.setText("√");
        } else if (backgroundColor.equals("#efc0d6")) {
            tv_color_2.setText("√");
        } else if (backgroundColor.equals("#d5efd2")) {
            tv_color_3.setText("√");
        } else if (backgroundColor.equals("#bed0d6")) {
            tv_color_4.setText("√");
        } else if (backgroundColor.equals("#e6dbbf")) {
            tv_color_5.setText("√");
        } else if (backgroundColor.equals("#dcdcdc")) {
            tv_color_6.setText("√");
        }
    }

    /**
     * Loaded at the end of initViews and null until then.
     */
    protected Animation menuTopIn;
    protected Animation menuBottomIn;
    protected Animation menuTopOut;
    protected Animation menuBottomOut;

    /**
     * A tap toggles the menus. Visible bars are hidden; otherwise the first open panel is closed,
     * checking settings, then font, then speech. If nothing is open, the menu is shown. So closing
     * a panel returns straight to the page, not to the bars.
     */
    protected void changeMenuView() {
        if (ll_top.getVisibility() == View.VISIBLE) {
            ll_top.startAnimation(menuTopOut);
            ll_bottom.startAnimation(menuBottomOut);
            ll_top.setVisibility(View.GONE);
            ll_bottom.setVisibility(View.GONE);
        } else {
            if (ll_settings.getVisibility() == View.VISIBLE) {
                ll_settings.startAnimation(menuBottomOut);
                ll_settings.setVisibility(View.GONE);
            } else if (ll_fonts.getVisibility() == View.VISIBLE) {
                ll_fonts.startAnimation(menuBottomOut);
                ll_fonts.setVisibility(View.GONE);
            } else if (ll_speechs.getVisibility() == View.VISIBLE){
                ll_speechs.startAnimation(menuBottomOut);
                ll_speechs.setVisibility(View.GONE);
            } else {
                showMenu();
            }
        }
    }

    /**
     * During read-aloud (a non-zero status), a tap shows the speech panel instead of the bars.
     * setSeekBar runs only when the bars open.
     */
    protected void showMenu() {
        if(aloudStatus==0){
            ll_top.setVisibility(View.VISIBLE);
            ll_bottom.setVisibility(View.VISIBLE);
            ll_top.startAnimation(menuTopIn);
            ll_bottom.startAnimation(menuBottomIn);
            setSeekBar();
        }else{
            ll_speechs.setVisibility(View.VISIBLE);
            ll_speechs.startAnimation(menuBottomIn);
        }
    }
    protected void hideMenu() {
        ll_top.setVisibility(View.GONE);
        ll_bottom.setVisibility(View.GONE);
    }

    /**
     * Re-reads the saved preference on each call, so it both sets and clears the window flag. It
     * runs in onCreate and whenever the switch changes.
     */
    protected void keepScreenOn() {
        if (ParamsUtils.isKeepOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    protected void initParams() {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
        // right away. The receiver stays registered until onDestroy.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // The font size is stored in dp with a "px" suffix, for example "16px". The suffix is
        // stripped, the number parsed, then converted to pixels. A value that is not a number
        // makes parseInt throw.
        fontSize = Integer.parseInt(ParamsUtils.getFontSize().replace("px", ""));
        fontSize = ScreenUtils.dpToPxInt(fontSize);
        lineHeight = Double.parseDouble(ParamsUtils.getLineHeight());
        backgroundColor = ParamsUtils.getBackgroundColor();
        // Most methods read infoBean without a null check, so the launching intent must carry it
        // under "KEY".
        infoBean = (InfoBean) getIntent().getSerializableExtra("KEY");
        isNight = ParamsUtils.isIsNight();
    }

    /**
     * Reapplies the saved manual brightness at start. Otherwise the window keeps the system
     * brightness.
     */
    protected void initLight() {
        if (ParamsUtils.isSetLight()) {
            setLight(ParamsUtils.getScreenLight());
        }
    }

    /**
     * Saves the level, then sets the window brightness. -1 selects BRIGHTNESS_OVERRIDE_NONE, which
     * follows the system. Other values are divided by 255, with 0 or less raised to 1, so 128
     * gives about 0.50 and 0 gives about 0.004.
     */
    protected void setLight(int light) {
        ParamsUtils.setScreenLight(light);
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        if (light == -1) {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        } else {
            lp.screenBrightness = (light <= 0 ? 1 : light) / 255f;
        }
        window.setAttributes(lp);
    }

    /**
     * Returns the system brightness setting, or 0 if the setting cannot be read.
     */
    protected int getLight() {
        int systemBrightness = 0;
        try {
            systemBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return systemBrightness;
    }

    /**
     * When hiding, the window goes full-screen with no layout limits, the force-not-fullscreen
     * flag is cleared, and on KitKat and later the navigation bar is hidden in immersive mode.
     * Otherwise the fullscreen flag is added and the navigation bar color is set.
     */
    protected void hideNavigationBar(boolean hide) {
        if (hide) {
            setFullScreen(true);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            setStatusBarVisibility(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Window _window = getWindow();
                WindowManager.LayoutParams params = _window.getAttributes();
                params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE;
                _window.setAttributes(params);
            }
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setNavigationColor();
        }
    }

    /**
     * Colors the navigation bar to match day or night mode, but only while the hide-navigation
     * preference is off and on Lollipop or later.
     */
    protected void setNavigationColor() {
        if (!ParamsUtils.isHideNav()) {
            int colorId;
            if (isNight) {
                colorId = R.color.colorPrimaryNight;
            } else {
                colorId = R.color.colorPrimary;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, colorId));
            }
        }
    }

    /**
     * Sets or clears FLAG_FORCE_NOT_FULLSCREEN with a bit OR or AND-NOT and writes the attributes
     * back; other flags are kept.
     */
    protected void setStatusBarVisibility(boolean enable) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (enable) {
            lp.flags |= WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
        } else {
            lp.flags &= ~(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        getWindow().setAttributes(lp);
    }

    /**
     * Sets or clears FLAG_FULLSCREEN in the same bitwise way, leaving the other window flags as
     * they are.
     */
    protected void setFullScreen(boolean enable) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (enable) {
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            lp.flags &= ~(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().setAttributes(lp);
    }

    @Override
    protected void onPause() {
        super.onPause();
        splashTime=System.currentTimeMillis();
    }
    @Override
    protected void onDestroy() {
        // Undoes what onCreate and speechStatus set up: the EventBus registration, the battery
        // receiver and any service binding.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
        // A reader closed while still bound to the speech service lets the connection go.
        if (isBind) {
            unbindService(conn);
            isBind = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With volume paging on, the volume keys turn pages. The back key goes to preExit in both
        // modes.
        if (ParamsUtils.isVoiceNext()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                ow_reader.prePage();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                ow_reader.nextPage(false);
                return true;
            }
        }
        // Back goes to preExit in both modes, so it never reaches the default handling. Other
        // keys, and volume keys with paging off, fall through to the default.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            preExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * While reading aloud, back only stops the reading and resets the status. Exiting takes a
     * second back press, which reaches the exit hook.
     */
    protected void preExit(){
        if(aloudStatus!=0){
            ReadAloudService.stop(this);
            aloudStatus=0;
        }else{
            exit();
        }
    }
    /**
     * Empty hook called by preExit when nothing is being read aloud.
     */
    protected void exit() {

    }

    /**
     * Works out a whole percentage from the level and the scale. For example, a level of 45 on a
     * scale of 100 gives 45, and integer division turns 1 of 3 into 33. The result is then passed
     * to the widget.
     */
    protected BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int current = intent.getExtras().getInt("level");// 获得当前电量
            int total = intent.getExtras().getInt("scale");// 获得总电量
            currentBattery = current * 100 / total;
            changeBattery();
        }
    };

    /**
     * Before any widget exists, the value simply waits in currentBattery until setReader builds
     * one.
     */
    protected void changeBattery() {
        if (ow_reader != null) {
            ow_reader.setBattery(currentBattery);
        }
    }

    protected void pageChange(int chapter, int page, int address) {

    }

    protected void chapterChange(int chapter) {

    }

    protected void loadFailure(int chapter) {

    }

    /**
     * Passes widget events on to this activity: page, chapter and load-failure events go to the
     * empty hooks, and a center tap toggles the menus.
     */
    protected class ReadListener implements OnReadStateChangeListener {
        @Override
        public void onChapterChanged(int chapter) {
            chapterChange(chapter);
        }

        @Override
        public void onPageChanged(int chapter, int page, int address) {
            pageChange(chapter, page, address);
        }

        @Override
        public void onLoadChapterFailure(int chapter) {
            loadFailure(chapter);
        }

        @Override
        public void onCenterClick() {
            changeMenuView();
        }

        @Override
        public void onFlip() {

        }

        /**
         * Sends the text to ReadAloudService on the shared intent along with the current
         * aloudButton flag, then clears the flag. Only the first text after a user start carries
         * true.
         */
        @Override
        public void readAloud(String content) {
            readAloudIntent.putExtra("aloudButton",aloudButton);
            readAloudIntent.putExtra("content",content);
            startService(readAloudIntent);
            aloudButton = false;
        }
    }

    /**
     * Builds the connection used by speechStatus. On connect, it gets the service through the
     * binder and installs a listener that relays service events to this activity. Disconnects are
     * ignored.
     */
    protected void initServiceConn(){
        conn=new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    ReadAloudService aloudService = ((ReadAloudService.MyBinder)service).getService();
                    aloudService.setAloudServiceListener(new ReadAloudService.AloudServiceListener() {
                        @Override
                        public void stopService() {
                            // When the service stops, the widget's reading is stopped and the
                            // binding is released once; isBind guards against a second unbind in
                            // onDestroy.
                            ow_reader.readAloudStop();
                            if(isBind){
                                unbindService(conn);
                                isBind=false;
                            }
                        }

                        @Override
                        public void showMessage(String msg) {
                            ToastUtils.longToast(msg);
                        }

                        @Override
                        public void setStatus(int status) {
                            // The service reports its state here; showMenu and speechStatus then
                            // act on this value.
                            aloudStatus = status;
                        }

                        @Override
                        public void upTimer(int minute) {
                            // Updates the timer label. For example, 20 shows 20 minutes, and 0
                            // shows the off label and moves the slider back to 0. A non-zero value
                            // leaves the slider where it is.
                            String s ="";
                            if(minute==0){
                                s="关闭";
                            }else{
                                s=minute+"分钟";
                            }
                            tv_timer.setText(s);
                            if(minute==0){
                                sb_timer.setProgress(0);
                            }
                        }

                        @Override
                        public void readAloudNext() {
                            // runOnUiThread makes the page turn run on the UI thread, whichever
                            // thread the service calls from.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ow_reader.nextPage(true);
                                }
                            });

                        }
                    });
                }
            };
    }
    protected void hideBottomUIMenu() {
        //隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and later, hides the navigation and status bars in immersive mode, lays
            // out behind them, and makes the navigation bar translucent.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }
}
