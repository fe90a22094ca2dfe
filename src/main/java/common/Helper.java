package common;

/**
 * Made by each ad view when it is built; it holds nothing and does nothing else.
 */
public class Helper {
}
