/* Stand-in for the Kingdee Cosmic platform: calls a method of a control in the browser (the view records it). */
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);
}
