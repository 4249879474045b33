/*
 * Reacts to connectivity broadcasts by refreshing four shared AppContext address fields. In the
 * TEST and GRAY environments it does nothing. Otherwise it clears all four fields whenever there
 * is an active network. If that network is available, it fills each empty field by resolving a
 * fixed host name through AppContext.httpdns.getIpByHostAsync.
 */
package com.rennemex.kdbib.mobile.httpdns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;

public class HttpDnsNetworkStateReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        //TEST和GRAY环境不做ip获取请求
        if("TEST".equalsIgnoreCase(A.ENVIRONMENT)||"GRAY".equalsIgnoreCase(A.ENVIRONMENT)){
            return;
        }
        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
        //网络切换 ip重新置空获取
        if(networkInfo!=null){
            A.i("netWork change clear ip data");
            AppContext.LEFU_WEBSITE = "";
            AppContext.LEFU_WEBSITE_SPARE_1 = "";
            AppContext.LEFU_WEBSITE_SPARE_2 = "";
            AppContext.LEFU_LETOU = "";
        }

        if(networkInfo != null && networkInfo.isAvailable()) {
            // If one lookup throws, the lookups after it are skipped, while fields already filled
            // keep their new values.
            try{
                //网络可用状态获取 ip
                String leFuWebSiteIp = "";
                // The field is assigned only when the lookup returns non-empty text, so a failed
                // lookup leaves it as "".
                if(TextUtils.isEmpty(AppContext.LEFU_WEBSITE)){
                    leFuWebSiteIp = AppContext.httpdns.getIpByHostAsync("v.host.example");
                    if(!TextUtils.isEmpty(leFuWebSiteIp)){
                        AppContext.LEFU_WEBSITE = leFuWebSiteIp;
                        A.i("LEFU_WEBSITE IP--->" + leFuWebSiteIp);
                    }
                }
                if(TextUtils.isEmpty(AppContext.LEFU_WEBSITE_SPARE_1)){
                    leFuWebSiteIp = AppContext.httpdns.getIpByHostAsync("v2.host.example");
                    if(!TextUtils.isEmpty(leFuWebSiteIp)){
                        AppContext.LEFU_WEBSITE_SPARE_1 = leFuWebSiteIp;
                        A.i("LEFU_WEBSITE_SPARE_1 IP--->" + leFuWebSiteIp);
                    }
                }
                if(TextUtils.isEmpty(AppContext.LEFU_WEBSITE_SPARE_2)){
                    leFuWebSiteIp = AppContext.httpdns.getIpByHostAsync("v3.host.example");
                    if(!TextUtils.isEmpty(leFuWebSiteIp)){
                        AppContext.LEFU_WEBSITE_SPARE_2 = leFuWebSiteIp;
                        A.i("LEFU_WEBSITE_SPARE_2 IP--->" + leFuWebSiteIp);
                    }
                }
                // Unlike the three fields above, this one takes whatever the lookup returns,
                // including null or "".
                if(TextUtils.isEmpty(AppContext.LEFU_LETOU)){
                    leFuWebSiteIp = AppContext.httpdns.getIpByHostAsync("p.host.example");
                    A.i("get ip leTouIpNew--->" + leFuWebSiteIp);
                    AppContext.LEFU_LETOU = leFuWebSiteIp;
                }
            }catch (Exception e){
                A.e("netWork get data fail" + e);
            }
        }
    }
}
