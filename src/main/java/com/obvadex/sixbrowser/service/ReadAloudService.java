/*
 * Speaks one page at a time with the system TextToSpeech engine: a page arrives as an intent, is
 * split into non-blank paragraphs, and each paragraph is queued as one utterance whose id is its
 * index. The progress listener tracks the paragraph being spoken and, after the last one, asks the
 * bound listener for the next page, so reading goes on page by page. Pause, resume, stop, timer
 * and speed arrive as intents through the static helpers, which send only while the service is
 * running; the countdown runs on a Handler created with the service.
 */
package com.obvadex.sixbrowser.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.format.DateUtils;

import com.obvadex.sixbrowser.utils.ParamsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 朗读服务：用系统TextToSpeech朗读阅读页传来的一页文字，读完后通过listener要下一页。
 * 状态 0 未朗读，1 朗读中，2 暂停。页内每段是一条朗读，暂停后从当前段继续。
 */
public class ReadAloudService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy; the static helpers check it so a control intent
     * never starts a fresh service.
     */
    public static boolean running = false;

    private static final String ACTION_NEW = "newReadAloud";
    private static final String ACTION_PAUSE = "pauseReadAloud";
    private static final String ACTION_RESUME = "resumeReadAloud";
    private static final String ACTION_STOP = "stopReadAloud";
    private static final String ACTION_TIMER = "setTimerReadAloud";
    private static final String ACTION_SPEED = "speedReadAloud";

    private TextToSpeech textToSpeech;
    /**
     * False until the engine reports success; every engine call before then is skipped, and onInit
     * starts whatever page arrived meanwhile.
     */
    private boolean ttsReady = false;
    private int status = 0;
    private List<String> paragraphs = new ArrayList<>();
    /**
     * Index of the paragraph being spoken, set from each utterance's start; resume and speed
     * changes queue again from here.
     */
    private int nowSpeak = 0;
    /**
     * Minutes left before reading stops; 0 means no timer.
     */
    private int timerMinute = 0;
    private Handler handler = new Handler();
    private AloudServiceListener aloudServiceListener;

    public interface AloudServiceListener {
        void stopService();

        void showMessage(String msg);

        void setStatus(int status);

        void upTimer(int minute);

        void readAloudNext();
    }

    public class MyBinder extends Binder {
        public ReadAloudService getService() {
            return ReadAloudService.this;
        }
    }

    public static void stop(Context context) {
        send(context, new Intent(context, ReadAloudService.class).setAction(ACTION_STOP));
    }

    public static void pause(Context context) {
        send(context, new Intent(context, ReadAloudService.class).setAction(ACTION_PAUSE));
    }

    public static void resume(Context context) {
        send(context, new Intent(context, ReadAloudService.class).setAction(ACTION_RESUME));
    }

    /**
     * @param minute 多少分钟后停止朗读
     */
    public static void setTimer(Context context, int minute) {
        send(context, new Intent(context, ReadAloudService.class).setAction(ACTION_TIMER).putExtra("minute", minute));
    }

    public static void speed(Context context, float rate) {
        send(context, new Intent(context, ReadAloudService.class).setAction(ACTION_SPEED).putExtra("rate", rate));
    }

    private static void send(Context context, Intent intent) {
        // 服务没有运行时没有要控制的朗读
        if (running) context.startService(intent);
    }

    public void setAloudServiceListener(AloudServiceListener listener) {
        aloudServiceListener = listener;
        // 绑定晚于第一次startService，这里补报当前状态
        listener.setStatus(status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        // Engine setup finishes asynchronously in onInit; a failed setup reports a message and
        // stops the service.
        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int initStatus) {
                if (initStatus == TextToSpeech.SUCCESS) {
                    ttsReady = true;
                    textToSpeech.setSpeechRate(ParamsUtils.getSpeedRate());
                    textToSpeech.setOnUtteranceProgressListener(new ProgressListener());
                    playTTS();
                } else {
                    if (aloudServiceListener != null) aloudServiceListener.showMessage("朗读引擎初始化失败");
                    stopAloud();
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) return START_NOT_STICKY;
        switch (intent.getAction()) {
            case ACTION_NEW:
                newContent(intent.getStringExtra("content"), intent.getBooleanExtra("aloudButton", false));
                break;
            case ACTION_PAUSE:
                // Only a reading service pauses; stopping the engine cuts the paragraph short, so
                // a later resume repeats it from its start.
                if (status == 1) {
                    updateStatus(2);
                    if (ttsReady) textToSpeech.stop();
                }
                break;
            case ACTION_RESUME:
                if (status == 2) {
                    updateStatus(1);
                    playTTS();
                }
                break;
            case ACTION_STOP:
                stopAloud();
                break;
            case ACTION_TIMER:
                setTimer(intent.getIntExtra("minute", 0));
                break;
            case ACTION_SPEED:
                if (ttsReady) {
                    textToSpeech.setSpeechRate(intent.getFloatExtra("rate", 1));
                    // 新语速从当前段重新读起
                    playTTS();
                }
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * 新的一页。按下朗读键或正在朗读时立即读；暂停中只记下，继续时从这页读起
     */
    private void newContent(String content, boolean aloudButton) {
        // Example: content of three lines whose middle line is only a space yields paragraphs 0
        // and 1; the blank line gets no utterance, and nowSpeak starts again at 0.
        paragraphs.clear();
        nowSpeak = 0;
        if (content != null) {
            for (String paragraph : content.split("\n")) {
                if (paragraph.trim().length() != 0) paragraphs.add(paragraph);
            }
        }
        if (aloudButton || status == 1) {
            updateStatus(1);
            // A page with nothing to speak produces no utterance and so no onDone, so the next
            // page is requested at once.
            if (paragraphs.isEmpty()) {
                if (aloudServiceListener != null) aloudServiceListener.readAloudNext();
            } else {
                playTTS();
            }
        }
    }

    private void playTTS() {
        if (!ttsReady || status != 1) return;
        // QUEUE_FLUSH on the first one drops anything still queued from the old page; example:
        // nowSpeak 2 with five paragraphs queues ids 2, 3 and 4.
        for (int i = nowSpeak; i < paragraphs.size(); i++) {
            HashMap<String, String> params = new HashMap<>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(i));
            textToSpeech.speak(paragraphs.get(i), i == nowSpeak ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, params);
        }
    }

    private void updateStatus(int newStatus) {
        status = newStatus;
        if (aloudServiceListener != null) aloudServiceListener.setStatus(status);
    }

    private void setTimer(int minute) {
        // Removing the pending tick first makes a new timer replace the old countdown instead of
        // running beside it.
        handler.removeCallbacks(timerRunnable);
        timerMinute = minute;
        // Example: 3 minutes reports 2, 1 and 0 at one-minute ticks and stops reading at the
        // third.
        if (timerMinute > 0) handler.postDelayed(timerRunnable, DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * 每分钟减一并报给界面，到0时停止朗读
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            timerMinute--;
            if (aloudServiceListener != null) aloudServiceListener.upTimer(timerMinute);
            if (timerMinute <= 0) stopAloud();
            else handler.postDelayed(this, DateUtils.MINUTE_IN_MILLIS);
        }
    };

    private void stopAloud() {
        if (ttsReady) textToSpeech.stop();
        // The timer is cancelled and reported as 0 only when one was running.
        if (timerMinute > 0) {
            setTimer(0);
            if (aloudServiceListener != null) aloudServiceListener.upTimer(0);
        }
        // Status 0 is reported before stopService, so the listener sees the stopped state first.
        updateStatus(0);
        if (aloudServiceListener != null) aloudServiceListener.stopService();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        handler.removeCallbacks(timerRunnable);
        textToSpeech.shutdown();
    }

    private class ProgressListener extends UtteranceProgressListener {
        @Override
        public void onStart(String utteranceId) {
            // Utterance ids are paragraph indexes, so this records where a pause or speed change
            // should start again.
            nowSpeak = Integer.parseInt(utteranceId);
        }

        @Override
        public void onDone(String utteranceId) {
            // 一页的最后一段读完，要下一页
            if (status == 1 && Integer.parseInt(utteranceId) == paragraphs.size() - 1 && aloudServiceListener != null) {
                aloudServiceListener.readAloudNext();
            }
        }

        @Override
        public void onError(String utteranceId) {
        }
    }
}
