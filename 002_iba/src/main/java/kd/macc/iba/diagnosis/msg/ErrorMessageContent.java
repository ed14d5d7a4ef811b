/*
 * Serializable error content with a prompt text and a JSON array of suggestions. It can be built
 * empty and filled by setters, or filled in one call.
 */
package kd.macc.iba.diagnosis.msg;

import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;

/**
 * 错误信息内容：提示文本和建议列表
 */
public class ErrorMessageContent implements Serializable {

  private static final long serialVersionUID = 1L;
  /** 提示文本 **/
  private String msg;
  /** 建议 **/
  private JSONArray tips;

  public ErrorMessageContent() {

  }

  /**
   * Stores the given array itself, so later changes to that array show in this object.
   */
  public ErrorMessageContent(String msg, JSONArray tips) {
    this.msg = msg;
    this.tips = tips;
  }

  public String getMsg() {
    return msg;
  }

  public void setMsg(String msg) {
    this.msg = msg;
  }

  public JSONArray getTips() {
    return tips;
  }

  public void setTips(JSONArray tips) {
    this.tips = tips;
  }

}
