/* Stand-in for the Kingdee Cosmic platform: a property holding one plain value (text, number, date...). */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
