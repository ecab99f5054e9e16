/*
 * Glide's generated-module hook for this app: option, component and manifest calls are forwarded
 * to one instance of the app's module, no library modules are excluded, and request managers are
 * built as AppRequestManager.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.RequestManagerRetriever;

import java.util.Collections;
import java.util.Set;

import app.glide.AppRequestManager;
import jp.veldalix.monst.common.MonstGlideModule;

/**
 * Glide looks this class up by name when it starts. It hands Glide the app's module and a factory
 * that builds AppRequestManager, so the casts in app.glide.GlideRequests hold.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * One instance serves every call, so options and components come from the same module.
     */
    private final MonstGlideModule appGlideModule = new MonstGlideModule();

    GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // A constructor reference that fits the factory's parameters, so every request manager
        // Glide makes is this subclass.
        return AppRequestManager::new;
    }
}
