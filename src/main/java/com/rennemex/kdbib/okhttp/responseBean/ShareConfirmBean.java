/*
 * Response that adds five strings, shareTitle, shareContext, yq_url, yq_img and shareRule, to the
 * inherited success and reason.
 */
package com.rennemex.kdbib.okhttp.responseBean;

public class ShareConfirmBean extends BaseResponseBean {


    /**
     * shareTitle : 快钱包，快快乐乐第一桶金
     * shareContext : null
     * yq_url : null
     * yq_img : null
     * shareRule : http://share.example/share/fx.htm?merchantId=
     */

    public String shareTitle;
    public String shareContext;
    public String yq_url;
    public String yq_img;
    public String shareRule;

    @Override
    public String toString() {
        // Unlike most beans in this package, it includes the inherited success and reason in its
        // output. Fields that are null, as several are in the sample above, print as 'null' in
        // quotes.
        return "ShareConfirmBean{" +
                "success='" + success + '\'' +
                ", reason='" + reason + '\'' +
                ", shareTitle='" + shareTitle + '\'' +
                ", shareContext='" + shareContext + '\'' +
                ", yq_url='" + yq_url + '\'' +
                ", yq_img='" + yq_img + '\'' +
                ", shareRule='" + shareRule + '\'' +
                '}';
    }
}
