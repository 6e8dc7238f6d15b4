/*
 * Declares an empty public class in the lib package with no members.
 */
package master.lib;

public class libDBSysConfigruation {
}
