package jp.veldalix.monst.common;

import imageloading.ImageLoadingModule;

/**
 * Adds nothing to ImageLoadingModule. All behaviour comes from the superclass.
 */
public class MonstGlideModule extends ImageLoadingModule {

}
