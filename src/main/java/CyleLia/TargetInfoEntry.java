package CyleLia;

/**
 * One entry (AV_PAIR) of an NTLM challenge's target information: a 16-bit type, a 16-bit length
 * and the value, which is skipped. Type 0 ends the list; the end of the buffer reads as type 0.
 */
class TargetInfoEntry {
	int type;

	TargetInfoEntry(ArrayPacketBuffer pb) {
		type = pb.readInt16();
		pb.readBytes(pb.readInt16());
	}
}
