package com.caltato.webviewplugin.vo;

/**
 * The JSON envelope of every request and answer of the plug-in, as Gson maps it by field name.
 * Fields left null are left out of the JSON.
 */
public class WebViewMessage
{
    public String scheme;
    public int callback;
    public Integer callbackType;
    public String data;
    public String extra;
    public String error;
}
