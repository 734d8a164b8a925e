/*
 * Exposes the drawable resource id used as the logo.
 */
package com.tutk;

import com.tutk.Novatek.R;

public class Const {
    public static final int LOGO_RES=R.drawable.appbat_iicon_hd;
}
