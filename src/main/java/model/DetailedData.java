/*
 * BaseData plus five free-form strings, all null until assigned.
 */
package model;

public final class DetailedData extends BaseData {
   public String label;
   public String detail;
   public String extra;
   public String extraTwo;
   public String extraThree;
}
