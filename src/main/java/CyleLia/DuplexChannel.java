/*
 * Joins the read and write channel contracts in one type without adding members.
 */
package CyleLia;

public interface DuplexChannel extends ReadChannel, WriteChannel {

}
