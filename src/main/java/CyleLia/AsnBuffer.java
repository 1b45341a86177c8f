package CyleLia;

/**
 * The buffer of ElementList encodings; the same as PduBuffer.
 */
class AsnBuffer extends PduBuffer {
}
