/*
 * Agent message that carries styled content. The content may be any object and the style is a
 * string map.
 */
package kd.macc.iba.diagnosis.msg;

import com.alibaba.fastjson.annotation.JSONType;

import java.util.Map;

/**
 * 带样式的内容消息，类型由调用方指定：text、card、progress
 */
@JSONType(seeAlso = {AgentMsg.class})
public class ContentMsg extends AgentMsg {

  private static final long serialVersionUID = 1L;
  /** 消息内容 **/
  private Object content;
  /** 消息样式 **/
  private Map<String, String> style;

  public Object getContent() {
    return content;
  }

  // Returns this so content can be set in a chained call; setStyle returns nothing and cannot be
  // chained.
  public ContentMsg setContent(Object content) {
    this.content = content;
    return this;
  }

  public Map<String, String> getStyle() {
    return style;
  }

  public void setStyle(Map<String, String> style) {
    this.style = style;
  }

}
