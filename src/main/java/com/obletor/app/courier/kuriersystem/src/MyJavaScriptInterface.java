/*
 * Bridges the web page and native code in both directions. Each @JavascriptInterface method called
 * from page script forwards a fixed action name and its string arguments to the listener given to
 * setJsListener. In the other direction, runJS calls a named JavaScript function in the page with
 * one string argument.
 */
package com.obletor.app.courier.kuriersystem.src;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

public class MyJavaScriptInterface {
    Context mContext;
    WebView mWebView;
    MyJavaScriptActionListener jsListner;
    String function;
    String parameter;

    public MyJavaScriptInterface(Context c, WebView w) {
        mContext = c;
        mWebView = w;
    }

    /**
     * Must be set before the page calls any forwarding method, because those methods dereference
     * jsListner without a null check.
     */
    public void setJsListener(MyJavaScriptActionListener myJavaScriptActionListener){
        jsListner = myJavaScriptActionListener;
    }

    @JavascriptInterface
    public void TestMethod() {
        Toast.makeText(mContext, "Hello from JavaScript Interface", Toast.LENGTH_SHORT).show();
        runJS("jsTest","");
    }

    @JavascriptInterface
    public void finish() {
        jsListner.javaScriptActionParameter("finish");
    }

    @JavascriptInterface
    public void logout() {
        jsListner.javaScriptActionParameter("logout");
    }

    @JavascriptInterface
    public void runSendMailbox() {
        jsListner.javaScriptActionParameter("runSendMailbox");
    }

    @JavascriptInterface
    public void runCamera(String item_id) {
        jsListner.javaScriptActionParameter("runCamera", item_id);
    }

    @JavascriptInterface
    public void scanQr() {
        jsListner.javaScriptActionParameter("scanQr");
    }

    @JavascriptInterface
    public void runSignature() {
        jsListner.javaScriptActionParameter("runSignature");
    }

    /**
     * Both overloads send the action "runSignature"; the listener tells them apart only by whether
     * params is empty.
     */
    @JavascriptInterface
    public void runSignature(String tasks) {
        jsListner.javaScriptActionParameter("runSignature", tasks);
    }

    @JavascriptInterface
    public void runSubmit(String tasks, String module, String type, String tasks_str, String joinedTaskItemIds, String joinedTaskItemBarcodes, String delivery_date, String delivery_receiver) {
        jsListner.javaScriptActionParameter("runSubmit", tasks, module, type, tasks_str, joinedTaskItemIds, joinedTaskItemBarcodes, delivery_date, delivery_receiver);
    }

    /**
     * Both runSubmit overloads send "runSubmit"; the listener tells them apart by the length of
     * params, 8 or 10.
     */
    @JavascriptInterface
    public void runSubmit(String tasks, String module, String type, String tasks_str, String joinedTaskItemIds, String joinedTaskItemBarcodes, String delivery_date, String delivery_receiver, String alert, String empty_empty) {
        jsListner.javaScriptActionParameter("runSubmit", tasks, module, type, tasks_str, joinedTaskItemIds, joinedTaskItemBarcodes, delivery_date, delivery_receiver, alert, empty_empty);
    }

    @JavascriptInterface
    public void runOffileneList() {
        jsListner.javaScriptActionParameter("runOffileneList");
    }

    @JavascriptInterface
    public void runSql(String sql) {
        jsListner.javaScriptActionParameter("runSql", sql);
    }

    @JavascriptInterface
    public void showTable(){
    }

    @JavascriptInterface
    public void payWithCreaditCard(String amount, String invoiceId, String tasks) {
        // The action name sent is spelled "payWithCreditCard", unlike the method name, so the
        // listener must match that string.
        jsListner.javaScriptActionParameter("payWithCreditCard", amount, invoiceId, tasks);
    }



    /**
     * Bridge methods run on a WebView background thread, while loadUrl must run on the UI thread,
     * hence the post. Example: runJS("jsTest", "") loads javascript:jsTest('') into the page.
     */
    public void runJS(String function_, String parameter_) {
        function = function_;
        parameter = parameter_;
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript:"+ function_ +"('"+parameter_+"')");
            }
        });


    }

}
