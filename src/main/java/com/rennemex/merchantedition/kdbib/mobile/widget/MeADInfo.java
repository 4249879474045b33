package com.rennemex.merchantedition.kdbib.mobile.widget;

import com.rennemex.kdbib.mobile.widget.ADInfo;

/**
 * One banner of the main screen's image cycle: the KDBib tree's ADInfo (its picture, what a click
 * opens and the exposure urls reported when it is shown), under the merchant edition's name.
 */
public class MeADInfo extends ADInfo {
}
