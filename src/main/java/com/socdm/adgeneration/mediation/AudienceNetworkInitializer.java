/*
 * Starts the Audience Network SDK purely through reflection, so the SDK is needed only at run
 * time. If its main class is absent, a warning is logged and initialization is skipped. If it is
 * present and not yet initialized, test mode first turns on debug settings; then init settings are
 * built with a proxy listener and initialized, falling back to the plain initialize(Context) on
 * reflection failure. Afterwards, whenever a child-directed setting exists, it is passed to the
 * SDK through the newer mixed-audience call or the older child-directed call.
 */
package com.socdm.adgeneration.mediation;

import android.content.Context;

import com.socdm.d.adgeneration.ADGSettings;
import com.socdm.d.adgeneration.utils.LogUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

abstract class AudienceNetworkInitializer {

    static void initAudienceNetwork(Context context, boolean isTestMode) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        Class<?> AudienceNetworkAds = null;
        try {
            // A missing class leaves AudienceNetworkAds null, which skips the whole initialization
            // block below.
            AudienceNetworkAds = Class.forName("com.facebook.ads.AudienceNetworkAds");
        } catch (ClassNotFoundException e) {
            LogUtils.w("Failed to initialize the audience network. If the version is lower than 5.3, please upgrade it.");
        }
        if (AudienceNetworkAds != null) {
            try {
                Method isInitialized = AudienceNetworkAds.getMethod("isInitialized", Context.class);
                // The static method is invoked with a null receiver, and the cast unboxes its
                // Boolean result.
                boolean result = (boolean) isInitialized.invoke(null, context);
                // Initialize only when the SDK has not been initialized yet
                if (!result) {
                    if (isTestMode) {
                        final Class<?> AdSettings = Class.forName("com.facebook.ads.AdSettings");

                        final Method turnOnSDKDebugger = AdSettings.getMethod("turnOnSDKDebugger", Context.class);
                        turnOnSDKDebugger.invoke(null, context);

                        final Method setDebugBuild = AdSettings.getMethod("setDebugBuild", boolean.class);
                        setDebugBuild.invoke(null, true);
                    }

                    Class<?> initListenerClass = Class.forName("com.facebook.ads.AudienceNetworkAds$InitListener");
                    // The proxy implements the SDK's InitListener interface, so its callbacks
                    // reach InitListenerHandler without compile-time types.
                    Object proxy = Proxy.newProxyInstance(initListenerClass.getClassLoader(), new Class<?>[] { initListenerClass }, new InitListenerHandler());

                    final Method buildInitSettings = AudienceNetworkAds.getMethod("buildInitSettings", Context.class);
                    Object settings = buildInitSettings.invoke(null, context);
                    Class<?> settingsClass = settings.getClass();

                    final Method withInitListener = settingsClass.getMethod("withInitListener", initListenerClass);
                    // withInitListener returns the settings object to use next, so its result
                    // replaces settings and initialize is looked up on that object's class.
                    settings = withInitListener.invoke(settings, proxy);

                    final Method initialize = settings.getClass().getMethod("initialize");
                    initialize.invoke(settings);
                }
            } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                // Fall back to initialize(Context)
                try {
                    Method initialize = AudienceNetworkAds.getMethod("initialize", Context.class);
                    initialize.invoke(null, context);
                } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e2) {
                    e2.printStackTrace();
                }
            }
        }
        if (ADGSettings.isSetChildDirected()) {
            // This lookup sits outside any catch, so with the SDK absent it throws
            // ClassNotFoundException to the caller.
            final Class<?> AdSettings = Class.forName("com.facebook.ads.AdSettings");
            try {
                final Method setMixedAudience = AdSettings.getMethod("setMixedAudience", boolean.class);
                setMixedAudience.invoke(null, ADGSettings.isChildDirectedEnabled());
                LogUtils.d("AdSettings.isMixedAudience = " + AdSettings.getMethod("isMixedAudience").invoke(null));
            }
            catch (NoSuchMethodException e) {
                final Method setIsChildDirected = AdSettings.getMethod("setIsChildDirected", boolean.class);
                setIsChildDirected.invoke(null, ADGSettings.isChildDirectedEnabled());
                LogUtils.d("AdSettings.isChildDirected() = " + AdSettings.getMethod("isChildDirected").invoke(null));
            }
        }
    }

    /**
     * Logs every listener call by name and, for onInitialized, logs the message of each InitResult
     * argument. It always returns null and prints reflection errors instead of throwing.
     */
    private static class InitListenerHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            try {
                String methodName = method.getName();
                LogUtils.d(String.format("%s called.", methodName));
                if (methodName.equals("onInitialized")) {
                    for (Object arg : args) {
                        Class<?> initResultClass = Class.forName("com.facebook.ads.AudienceNetworkAds$InitResult");
                        final Method getMessage = initResultClass.getMethod("getMessage");
                        final String message = (String) getMessage.invoke(arg);
                        LogUtils.d(message);
                    }
                }
            } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
