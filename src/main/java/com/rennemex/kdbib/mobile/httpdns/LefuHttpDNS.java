/*
 * Lets OkHttp resolve host names through AppContext.httpdns first. It falls back to the system
 * resolver when that lookup yields nothing or throws.
 */
package com.rennemex.kdbib.mobile.httpdns;

import android.text.TextUtils;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

/**
 *  get ip
 *
 */
public class LefuHttpDNS implements Dns {
    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        try {
            String ipByHostAsync = AppContext.httpdns.getIpByHostAsync(hostname);
            if (ipByHostAsync != null && !TextUtils.isEmpty(ipByHostAsync)) {
                // 通过 HttpDns 获得 IP 后，通过 ip 地址构建 InetAddress 对象，返回给 OkHttp
                A.i("ipByHostAsync"+ipByHostAsync);
                // getAllByName parses a literal IP address without a DNS query and returns that
                // single address.
                return Arrays.asList(InetAddress.getAllByName(ipByHostAsync));
            }
        } catch (Exception e) {
            // 如果有任何错误，走系统默认服务返回 ip
            return SYSTEM.lookup(hostname);
        }
        // A null or empty result from httpdns also falls back to the system lookup.
        return SYSTEM.lookup(hostname);
    }
}
