/*
 * Callback through which the JavaScript bridge hands page actions to native code.
 */
package com.obletor.app.courier.kuriersystem.src;

public interface MyJavaScriptActionListener {
    public void javaScriptAction();
    public void javaScriptActionParameter(String function, String... params);
}
