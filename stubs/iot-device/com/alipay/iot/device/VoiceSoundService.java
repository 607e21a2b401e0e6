// Stand-in of the device's voice and sound-bank services on its IPC side, for the Robolectric
// host. Voice prompts play from the device's event list; sound banks are fetched by app id and bank
// name from the banks the device holds, then play their events. What plays is recorded in played.
package com.alipay.iot.device;

import com.alipay.iot.service.proto.SoundPb;
import com.alipay.iot.service.proto.VoicePb;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class VoiceSoundService {
    /**
     * The voice prompts the device can play.
     */
    public final List<String> voiceEvents = new CopyOnWriteArrayList<>(
            Arrays.asList("ZFBDZ", "ZFDZ", "f40", "f41", "welcome", "thanks"));
    /**
     * The sound banks the device can fetch, by bankKey(appId, bankName): each event with its
     * number of parameters.
     */
    public final Map<String, Map<String, Integer>> banks = new ConcurrentHashMap<>();
    /**
     * How many status queries a fetch answers "in progress" (2) before it ends.
     */
    public volatile int fetchSteps = 2;
    /**
     * What played, oldest first: a voice event as "event" or "event:number", a bank's event as
     * "appId/bankName:event" or "appId/bankName:event:param"; a stop as "stop" or
     * "appId/bankName:stop".
     */
    public final List<String> played = new CopyOnWriteArrayList<>();

    /**
     * Fetches under way, by bank key: the status queries left before they end.
     */
    private final Map<String, Integer> fetching = new ConcurrentHashMap<>();
    private final List<String> fetched = new CopyOnWriteArrayList<>();

    public static String bankKey(String appId, String bankName) {
        return appId + "/" + bankName;
    }

    /**
     * Puts a bank on the device, each event with its number of parameters.
     */
    public void addBank(String appId, String bankName, Map<String, Integer> events) {
        banks.put(bankKey(appId, bankName), new TreeMap<>(events));
    }

    /**
     * Answers the voice and sound-bank topics from now on.
     */
    void handleTopics() {
        IoTDeviceIpc.handle("rpcGetEventIdList", request -> VoicePb.GetEventIdListRsp.newBuilder()
                .addAllEvents(voiceEvents).build().toByteArray());
        IoTDeviceIpc.handle("rpcPlayVoice", request -> {
            String event = VoicePb.PlayVoiceReq.parseFrom(request).getPlayEventId();
            return VoicePb.PlayVoiceRsp.newBuilder().setPlayRspret(playVoice(event, event)).build().toByteArray();
        });
        IoTDeviceIpc.handle("rpcPlayCompound", request -> {
            VoicePb.PlayCompoundReq req = VoicePb.PlayCompoundReq.parseFrom(request);
            return VoicePb.PlayCompoundRsp.newBuilder()
                    .setCompoundRet(playVoice(req.getEventId(), req.getEventId() + ":" + req.getNumin()))
                    .build().toByteArray();
        });
        IoTDeviceIpc.handle("rpcStopPlay", request -> {
            played.add("stop");
            return VoicePb.StopPlayRsp.getDefaultInstance().toByteArray();
        });

        IoTDeviceIpc.handle("rpcFetchSoundBank", request -> {
            SoundPb.FetchSoundBankReq req = SoundPb.FetchSoundBankReq.parseFrom(request);
            fetching.put(bankKey(req.getAppId(), req.getBankName()), fetchSteps);
            return SoundPb.FetchSoundBankRsp.newBuilder().setStartFetchOk(true).build().toByteArray();
        });
        IoTDeviceIpc.handle("rpcFetchSoundBankStatus", request -> {
            SoundPb.FetchSoundBankStatusReq req = SoundPb.FetchSoundBankStatusReq.parseFrom(request);
            return SoundPb.FetchSoundBankStatusRsp.newBuilder()
                    .setStatus(fetchStatus(bankKey(req.getAppId(), req.getBankName()))).build().toByteArray();
        });
        IoTDeviceIpc.handle("rpcPlay", request -> {
            SoundPb.PlayReq req = SoundPb.PlayReq.parseFrom(request);
            String key = bankKey(req.getAppId(), req.getBankName());
            return playRsp(playSound(key, req.getEventId(), key + ":" + req.getEventId()));
        });
        IoTDeviceIpc.handle("rpcPlayWithParam", request -> {
            SoundPb.PlayWithParamReq req = SoundPb.PlayWithParamReq.parseFrom(request);
            String key = bankKey(req.getAppId(), req.getBankName());
            return playRsp(playSound(key, req.getEventId(), key + ":" + req.getEventId() + ":" + req.getParam()));
        });
        IoTDeviceIpc.handle("rpcStop", request -> {
            SoundPb.StopReq req = SoundPb.StopReq.parseFrom(request);
            String key = bankKey(req.getAppId(), req.getBankName());
            boolean stopped = fetched.contains(key);
            if (stopped) {
                played.add(key + ":stop");
            }
            return SoundPb.StopRsp.newBuilder().setStartStopOk(stopped).build().toByteArray();
        });
        IoTDeviceIpc.handle("rpcGetEventList", request -> {
            SoundPb.GetEventListReq req = SoundPb.GetEventListReq.parseFrom(request);
            return SoundPb.GetEventListRsp.newBuilder()
                    .addAllEventList(fetchedEvents(bankKey(req.getAppId(), req.getBankName())).keySet())
                    .build().toByteArray();
        });
        IoTDeviceIpc.handle("rpcGetEventParamNumber", request -> {
            SoundPb.GetEventParamNumberReq req = SoundPb.GetEventParamNumberReq.parseFrom(request);
            Integer number = fetchedEvents(bankKey(req.getAppId(), req.getBankName())).get(req.getEventId());
            return SoundPb.GetEventParamNumberRsp.newBuilder().setNum(number == null ? -1 : number)
                    .build().toByteArray();
        });
    }

    private boolean playVoice(String event, String record) {
        boolean known = voiceEvents.contains(event);
        if (known) {
            played.add(record);
        }
        return known;
    }

    /**
     * 2 while the fetch is under way, then 0 when the device holds the bank, else 1; 1 also for a
     * bank never asked for.
     */
    private int fetchStatus(String key) {
        Integer left = fetching.get(key);
        if (left == null) {
            return fetched.contains(key) ? 0 : 1;
        }
        if (left > 0) {
            fetching.put(key, left - 1);
            return 2;
        }
        fetching.remove(key);
        if (!banks.containsKey(key)) {
            return 1;
        }
        fetched.add(key);
        return 0;
    }

    /**
     * The events of a fetched bank; none for a bank not fetched.
     */
    private Map<String, Integer> fetchedEvents(String key) {
        Map<String, Integer> events = banks.get(key);
        return events != null && fetched.contains(key) ? events : Collections.<String, Integer>emptyMap();
    }

    private boolean playSound(String key, String event, String record) {
        boolean known = fetchedEvents(key).containsKey(event);
        if (known) {
            played.add(record);
        }
        return known;
    }

    private static byte[] playRsp(boolean ok) {
        return SoundPb.PlayRsp.newBuilder().setStartPlayOk(ok).build().toByteArray();
    }
}
