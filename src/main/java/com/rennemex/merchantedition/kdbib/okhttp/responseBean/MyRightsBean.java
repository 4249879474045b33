/*
 * Holds a user name and a list of MyRights entries. Each entry describes one permission with its
 * label and description and, for edition changes, a version, an amount, a review status and a
 * sales contact. All values are strings stored as given, and the outer bean only exposes getter
 * and setter pairs for the name and the list.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

import java.io.Serializable;
import java.util.List;

public class MyRightsBean implements Serializable {
    private String userName;// 用户名
    /**
     * The list reference is stored and returned as is, so changes a caller makes to the returned
     * list show up in this bean.
     */
    private List<MyRights> userPowerList;// 用户权限数据列表


    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public List<MyRights> getUserPowerList() {
        return userPowerList;
    }

    public void setUserPowerList(List<MyRights> userPowerList) {
        this.userPowerList = userPowerList;
    }

    /**
     * MyRights is a non-static inner class, so building one outside MyRightsBean needs an outer
     * instance, as in bean.new MyRights(label, content). The two-argument constructor sets only
     * label and content and leaves the other five fields null.
     */
    public class MyRights implements Serializable {
        private String label;//标签
        private String content;//权限描述
        private String edition;//版本号
        private String amount;//补差价金额
        private String editionStatus;//调价审核状态(0未通过，1通过)
        private String saleName;//销售名称
        private String saleMobile;//销售电话

        public MyRights() {
        }

        public MyRights(String label, String content) {
            this.label = label;
            this.content = content;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getEdition() {
            return edition;
        }

        public void setEdition(String edition) {
            this.edition = edition;
        }

        public String getEditionStatus() {
            return editionStatus;
        }

        public void setEditionStatus(String editionStatus) {
            this.editionStatus = editionStatus;
        }

        public String getSaleMobile() {
            return saleMobile;
        }

        public void setSaleMobile(String saleMobile) {
            this.saleMobile = saleMobile;
        }

        public String getSaleName() {
            return saleName;
        }

        public void setSaleName(String saleName) {
            this.saleName = saleName;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

    }

}
