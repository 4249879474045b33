/*
 * Package-private holder that groups one image view and six text views of a list row.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {

    ImageView m_me_bck_id;
    TextView m_me_bk_nm, m_me_bk_no, m_me_bk_ytlg, m_priority, m_car_home, m_canbe_change;


}
