/*
 * Process-wide registry that creates and caches at most one component per "type" value in the
 * params map: "booth" maps to BoothComponentImpl and "AdContent" maps to ContentComponentImpl.
 * Later requests for a cached type return the existing instance and ignore the new API object and
 * params. Removal applies only to the booth entry, and the view accessors reach only the AdContent
 * instance. All public instance methods synchronize on the singleton, so lookups and inserts on
 * the shared map do not interleave.
 */
package com.alipay.iot.bpaas.api.component;

import android.view.ViewGroup;

import com.alipay.iot.bpaas.api.log.Log;
import com.alipay.iot.bpaas.api.service.IBPaaSApi;
import com.alipay.iot.bpaas.api.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class ComponentFactory {
    private static final String TAG = ComponentFactory.class.getSimpleName();
    public static ComponentFactory _instance = null;
    public volatile Map<String, BpaasComponent> mComponent = new HashMap<>();

    /**
     * Double-checked locking creates the single instance on first use.
     */
    public static ComponentFactory getInstance() {
        if (_instance == null) {
            synchronized (ComponentFactory.class) {
                if (_instance == null) {
                    _instance = new ComponentFactory();
                }
            }
        }
        return _instance;
    }

    private ComponentFactory() {

    }

    /**
     * Example: two calls with type "booth" return the same BoothComponentImpl, built from the
     * first call's arguments. Null params, a missing type or any other type value returns null.
     */
    public synchronized BpaasComponent getComponent(IBPaaSApi bPaaSApi, Map<String, Object> params) {
        Log.i(TAG, "[getComponent] bPaaSApiImpl=" + bPaaSApi + " params=" + params);
        BpaasComponent component = null;
        String type = null;

        if (params != null) {
            type = (String) params.get("type");
        }

        if ("booth".equals(type)) {
            if (!mComponent.containsKey("booth")) {
                component = new BoothComponentImpl(bPaaSApi, params);
                mComponent.put("booth", component);
            } else {
                component = mComponent.get("booth");
            }
        } else if ("AdContent".equals(type)) {
            if (!mComponent.containsKey("AdContent")) {
                component = new ContentComponentImpl(bPaaSApi, params);
                mComponent.put("AdContent", component);
            } else {
                component = mComponent.get("AdContent");
            }
        }
        return component;
    }

    /**
     * Only "booth" is evicted, so the next booth request builds a fresh component. For every other
     * type nothing is removed and null is returned.
     */
    public synchronized BpaasComponent removeComponent(Map<String, Object> params) {
        Log.i(TAG, "[removeComponent] params=" + params);
        BpaasComponent component = null;
        String type = null;

        if (params != null) {
            type = (String) params.get("type");
        }

        if ("booth".equals(type)) {
            component = mComponent.remove("booth");
        }
        return component;
    }

    /**
     * Only "AdContent" is answered; an empty or different type returns null, as does a type with
     * no cached component.
     */
    public synchronized ViewGroup getComponentView(String componentType){
        if (!StringUtil.isEmpty(componentType) && componentType.equals("AdContent")){
            BpaasComponent component = mComponent.get("AdContent");
            if (component != null){
                return component.getView();
            }
        }
        return null;
    }

    /**
     * Delegates to the component's removeView, which empties and forgets its target view on the
     * main thread.
     */
    public synchronized void removeComponentView(String componentType){
        if (!StringUtil.isEmpty(componentType) &&
                componentType.equals("AdContent")){
            BpaasComponent component = mComponent.get("AdContent");
            if (component != null){
                Log.i(TAG, "componentView removed");
                component.removeView();
            }
        }
    }
}
