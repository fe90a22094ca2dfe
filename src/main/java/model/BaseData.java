/*
 * Holds an enabled flag, off by default, and an empty message.
 */
package model;

public class BaseData {
   public boolean enabled = false;
   public String message = "";
}
