/* Stand-in for the Kingdee Cosmic platform: a form's page cache (text values kept while the form is open). */
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
