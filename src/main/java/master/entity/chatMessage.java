/*
 * Declares an empty public entity class that carries no fields or methods.
 */
package master.entity;

public class chatMessage {

}
