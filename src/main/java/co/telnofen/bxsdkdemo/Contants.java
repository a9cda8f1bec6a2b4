/*
 * Holds two shared string constants: a storefront home page address and an application ID.
 */
package co.telnofen.bxsdkdemo;

public class Contants {


    //微商城主页面地址
    public static final String url = "https://h5.youzan.com/wscshop/showcase/homepage?kdt_id=40934864&reft=1561131549900&spm=f.77132034&sf=qq_sm";


    public static final String ID = "YOUR_APP_ID";
}
