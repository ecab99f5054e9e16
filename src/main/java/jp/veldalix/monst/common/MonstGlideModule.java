package jp.veldalix.monst.common;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Adds nothing to AppGlideModule. All behaviour comes from the superclass.
 */
public class MonstGlideModule extends AppGlideModule {

}
