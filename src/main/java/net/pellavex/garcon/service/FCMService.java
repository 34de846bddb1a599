/*
 * Receives Firebase Cloud Messaging callbacks. A message with a non-empty data payload is copied
 * into the shared FCMHandler.instance and then announced with an empty MessageEvent on the default
 * EventBus. Each new registration token is saved through SharedPrefs.
 */
package net.pellavex.garcon.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import net.pellavex.garcon.model.MessageEvent;
import net.pellavex.garcon.util.FCMHandler;
import net.pellavex.garcon.util.SharedPrefs;

import org.greenrobot.eventbus.EventBus;

import static net.pellavex.garcon.util.LogUtils.LOGD;
import static net.pellavex.garcon.util.LogUtils.LOGI;
import static net.pellavex.garcon.util.LogUtils.makeLogTag;

public class FCMService extends FirebaseMessagingService
{
    private static final String TAG = makeLogTag(FCMService.class);

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        LOGI(TAG, "FCM Message received");

        Map<String, String> data = remoteMessage.getData();
        LOGD(TAG, "RemoteMessage Data: %s", data);

        if (data != null && !data.isEmpty())
        {
            // The data is stored before the event is posted, so subscribers that read
            // FCMHandler.instance see this message; this path also sets isFromBackground to false.
            FCMHandler.instance.setServiceFCMData(data);
            LOGI(TAG, FCMHandler.instance.getFCMData().toString());
            EventBus.getDefault().post(new MessageEvent());
        }
    }

    @Override
    public void onNewToken(String token)
    {
        LOGD(TAG, "FCM Token: %s", token);
        SharedPrefs.setFcmToken(this, token);
    }
}
