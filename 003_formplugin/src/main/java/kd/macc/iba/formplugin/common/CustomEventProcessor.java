package kd.macc.iba.formplugin.common;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 前端自定义事件处理器
 */
public interface CustomEventProcessor {

    /**
     * 是否处理该事件
     */
    boolean isSupport(CustomEventArgs args);

    /**
     * 处理事件
     */
    void process(CustomEventArgs args, AbstractFormPlugin plugin);
}
