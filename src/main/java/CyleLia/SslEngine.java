package CyleLia;

import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One instance drives one connection, and the client flag fixed at construction decides which side
 * of the handshake it plays; most incoming handshake messages are checked against the state field
 * before they are acted on.
 */
class SslEngine implements SecureTransport {
    /**
     * Handshake states held in the state field; the code only tests them for equality, never by
     * order, so the gaps between the values carry no meaning. Client path: NEW after ClientHello,
     * HELLO after ServerHello, NEGOTIATED after ServerHelloDone or on resumption, CONNECTED after
     * Finished. Server path: CERTIFICATE while waiting for ClientHello, NEGOTIATED after
     * ServerHello, FINISHING after a CertificateRequest, KEY_EXCHANGE after the client
     * certificate, NEGOTIATED again after CertificateVerify, then CONNECTED.
     */
    public static final int STATE_NEW = 0;
    public static final int STATE_HELLO = 1;
    public static final int STATE_CERTIFICATE = 2;
    public static final int STATE_FINISHING = 3;
    public static final int STATE_KEY_EXCHANGE = 4;
    public static final int STATE_NEGOTIATED = 8;
    public static final int STATE_CONNECTED = 10;
    public static final int STATE_CLOSING = 20;
    /**
     * Largest plaintext chunk per application-data record (2 to the 14th bytes); also the starting
     * capacity of the handshake recorder.
     */
    public static final int MAX_FRAGMENT_LENGTH = 16384;
    public static final int PROTOCOL_FLAGS_MASK = 0x4C00;
    public static final int ERROR_BAD_RECORD = 276;
    public static final int ERROR_UNSUPPORTED = 278;
    public static final int ERROR_CERTIFICATE_CHAIN = 279;
    public static final int ERROR_CERTIFICATE_VALIDATION = 280;
    public static final int ERROR_BAD_MAC = 286;
    public static final int DN_TYPE_DEFAULT = 12;
    /**
     * Size of an RSA pre-master secret; its first two bytes carry the client's offered protocol
     * version.
     */
    public static final int PREMASTER_SECRET_LENGTH = 48;
    public static final int PROTOCOL_TLS_MASK = 192;
    private static final long MAX_SEQUENCE_NUMBER = 1073741824L;
    private boolean client = true;
    /**
     * Serializes callers of writeData, so one caller's chunks are not interleaved with another's.
     */
    private Object writeLock = new Object();
    /**
     * Guards only the joining of pendingInput with newly received bytes; the records themselves
     * are processed outside this lock.
     */
    private Object readLock = new Object();
    /**
     * Bytes of an incomplete record left over from the previous receiveData call; they are placed
     * ahead of the next call's bytes.
     */
    private byte[] pendingInput = null;
    /**
     * Parameters that the record layer currently encrypts, decrypts and MACs with; null until the
     * first ChangeCipherSpec or server hello.
     */
    private SecurityParams currentParams = null;
    /**
     * Parameters being negotiated by the handshake in progress; their read and write states move
     * into currentParams at the ChangeCipherSpec messages.
     */
    private SecurityParams pendingParams = null;
    private int state = 0;
    /**
     * Running concatenation of handshake messages in wire order; Finished and CertificateVerify
     * are computed over it, and it is replaced on each new hello and dropped once the connection
     * is up.
     */
    private DataBuffer handshakeBuffer = null;
    private boolean requireClientAuth = false;
    private X509Cert certificate = null;
    private SslSession session = null;
    private boolean sessionResumeAllowed = true;
    private boolean resumed = false;
    private SessionCache sessionCallback = null;
    /**
     * Bit set of enabled protocols; bits in 48 enable SSL 3.0 and bits in 192 enable TLS 1.0, so
     * the default 65535 enables both.
     */
    private int protocolMask = 65535;
    private String hostName = null;
    /**
     * When non-null, deliverRecord appends outgoing records here instead of writing them, so a
     * whole handshake flight leaves in a single writeOutput call.
     */
    private DataBuffer handshakeRecorder = null;
    private String cipherSuiteFilter = "*";
    /**
     * Application data the listener has not yet consumed, held until it is read with
     * readPendingData or offered again.
     */
    private byte[] unreadAppData = null;
    /**
     * Leading bytes of a handshake message whose body continues in the next handshake record;
     * processRecord prepends them to that record's body.
     */
    private byte[] partialRecord = null;
    private long sequenceNumber = 0;
    private long maxSequence = MAX_SEQUENCE_NUMBER;
    private TransportListener dataListener = null;
    private SslEventListener alertListener = null;

    public SslEngine(boolean client) {
        this.client = client;
    }

    public boolean isClient() {
        return client;
    }

    public void setCertificate(X509Cert certificate) {
        this.certificate = certificate;
    }

    public void setRequireClientAuth(boolean requireClientAuth) {
        this.requireClientAuth = requireClientAuth;
    }

    public Object getSession() {
        return session;
    }

    /**
     * Objects that are not SslSession, including null, are ignored, so this cannot clear a stored
     * session.
     */
    public void setSession(Object session) {
        if (session instanceof SslSession) {
            this.session = (SslSession)session;
        }
    }

    public void setSessionCallback(SessionCache sessionCallback) {
        this.sessionCallback = sessionCallback;
    }

    /**
     * isSsl3Enabled and isTls1Enabled test this mask against 48 and 192 respectively.
     */
    public void setProtocolMask(int protocolMask) {
        this.protocolMask = protocolMask;
    }

    public boolean isSsl3Enabled() {
        return (protocolMask & 48) != 0;
    }

    public boolean isTls1Enabled() {
        return (protocolMask & PROTOCOL_TLS_MASK) != 0;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getCipherSuiteFilter() {
        return cipherSuiteFilter;
    }

    /**
     * A null or empty filter becomes the wildcard "*"; the stored value is upper-cased, so "rsa"
     * is kept as "RSA".
     */
    public void setCipherSuiteFilter(String cipherSuiteFilter) {
        if (cipherSuiteFilter == null || cipherSuiteFilter.length() == 0) {
            cipherSuiteFilter = "*";
        }
        this.cipherSuiteFilter = cipherSuiteFilter.toUpperCase();
    }

    public boolean isSessionResumeAllowed() {
        return sessionResumeAllowed;
    }

    public void setSessionResumeAllowed(boolean sessionResumeAllowed) {
        this.sessionResumeAllowed = sessionResumeAllowed;
    }

    public boolean isResumed() {
        return resumed;
    }

    /**
     * True in every state other than connected or closing, including STATE_NEW before a listener
     * is attached.
     */
    public boolean isHandshakeInProgress() {
        return state != STATE_CONNECTED && state != STATE_CLOSING;
    }

    /**
     * Must be called before any data flows: a client sends its ClientHello at once, while a server
     * only moves to STATE_CERTIFICATE to wait for the peer's ClientHello. Clearing both parameter
     * sets first makes the next handshake build fresh ones; failures are reported to the listener
     * and then thrown wrapped.
     */
    public void attachListener(TransportListener dataListener) throws SslException {
        this.dataListener = dataListener;
        try {
            pendingParams = null;
            currentParams = null;
            if (client) {
                sendClientHello();
            } else {
                state = STATE_CERTIFICATE;
            }
        }
        catch (Exception e) {
            handleError(e);
            throw new SslException(e);
        }
    }

    /**
     * Unless the engine is already closing, sends a warning-level (1) close_notify (0) alert,
     * swallowing any failure; once closing, it only drops the listener so no further callbacks are
     * made.
     */
    public void close() {
        if (state != STATE_CLOSING) {
            try {
                sendAlertRecord(1, 0);
            }
            catch (Exception ignored) {
            }
        } else {
            dataListener = null;
        }
    }

    public boolean hasPendingAppData() {
        return unreadAppData != null;
    }

    /**
     * Copies as many held bytes as fit, limited by both the room left in b after offset and
     * length, and keeps the rest. Example: 10 held bytes, length 4 and plenty of room copy 4 bytes
     * and keep the last 6. Requires unreadAppData to be non-null, which hasPendingAppData tells
     * the caller.
     */
    public int readPendingData(byte[] b, int offset, int length) {
        int remaining = b.length - offset;
        remaining = Math.min(remaining, length);
        int available = unreadAppData.length;
        int leftToRead = Math.min(available, remaining);
        System.arraycopy(unreadAppData, 0, b, offset, leftToRead);
        if (leftToRead < unreadAppData.length) {
            unreadAppData = ByteUtils.slice(unreadAppData, leftToRead, unreadAppData.length - leftToRead);
        } else {
            this.unreadAppData = null;
        }
        return leftToRead;
    }

    /**
     * Entry point for bytes from the peer, which may hold several records or a fraction of one; a
     * zero length returns without touching saved state.
     */
    public void receiveData(byte[] data, int offset, int length) throws SslException {
        Exception toThrow = null;
        if (length == 0) {
            return;
        }
        DataBuffer buffer;
        synchronized (readLock) {
            // Joins any saved partial record with the new bytes so record boundaries can be found
            // across calls.
            int iLen = pendingInput != null ? pendingInput.length : 0;
            buffer = new DataBuffer(iLen + length);
            if (iLen > 0) {
                buffer.write(pendingInput);
            }
            buffer.write(data, offset, length);
        }
        // Any failure while processing is first reported through handleError and then rethrown as
        // an SslException, wrapping it if needed.
        try {
            processRecords(buffer);
        }
        catch (Exception e) {
            toThrow = e;
        }

        if (toThrow != null) {
            handleError(toThrow);
            if (toThrow instanceof SslException) {
                throw (SslException)toThrow;
            }
            throw new SslException(toThrow);
        }

        // A close_notify processed in this batch has set STATE_CLOSING, and the listener is told
        // here, after all records in the batch have been handled.
        if (state == STATE_CLOSING && this.dataListener != null) {
            dataListener.onClosed(true);
        }
    }

    /**
     * Encrypts and sends application data in record-sized chunks; the hint is passed through to
     * sendAppRecords and selects the onDataWritten callback.
     */
    public void writeData(byte[] buffer, int offset, int length, int hint) throws SslException {
        synchronized (writeLock) {
            // Once closing, the bytes are handed to writeOutput as they are, without record
            // framing or encryption.
            if (state == STATE_CLOSING && this.dataListener != null) {
                this.dataListener.writeOutput(buffer, offset, length, hint, length);
                return;
            }
            // Calls the listener's waitForHandshake repeatedly and returns only when the state has
            // become connected or closing.
            while (isHandshakeInProgress()) {
                notifyWriteReady();
            }
            try {
                sendAppRecords(buffer, offset, length, hint);
            }
            catch (Exception e) {
                handleError(e);
                if (e instanceof SslException) {
                    throw (SslException)e;
                }
                throw new SslException(e);
            }
        }
    }

    public void setAlertListener(SslEventListener alertListener) {
        this.alertListener = alertListener;
    }

    /**
     * Reports the error to the data listener as an SslException; unlike sendAlertRecord it writes
     * no alert record to the peer.
     */
    private void sendAlert(int error, String message) {
        if (this.dataListener != null) {
            this.dataListener.onError(new SslException(error, message));
        }
        if (this.alertListener != null) {
        }
    }

    /**
     * Normalizes any failure to an SslException and reports it to the listener; while not
     * connected it also calls notifyHandshakeDone, so the listener's completion hook runs on a
     * failed handshake too.
     */
    private void handleError(Exception exception) {
        SslException toThrow;
        if (exception instanceof SslException) {
            toThrow = (SslException)exception;
        } else {
            toThrow = new SslException(exception);
        }
        if (this.dataListener != null) {
            this.dataListener.onError(toThrow);
        }
        if (this.alertListener != null) {
        }
        if (state != STATE_CONNECTED) {
            notifyHandshakeDone(toThrow);
        }
    }

    private void logDebug(String message) {
        if (this.alertListener != null) {
            this.alertListener.log(message);
        }
        return;
    }

    /**
     * The listener receives a one-element array preset to whether verification passed (result 0)
     * and may overwrite it to accept or reject the certificate anyway; its final value decides.
     */
    private boolean checkCertificate(byte[] certEncoded, X509Cert certificate, int result, String resultString) {
        if (this.alertListener != null) {
            boolean[] acceptCert = new boolean[1];
            acceptCert[0] = result == 0;
            this.alertListener.validateCertificate(certEncoded, certificate.getSubjectName(), certificate.getIssuerName(), resultString, acceptCert);
            return acceptCert[0];
        }
        // Without a listener to decide, only certificates that passed verification are accepted
        return result == 0;
    }

    /**
     * Does nothing, so the calls that pass randoms, keys and secrets to it have no effect.
     */
    void traceEntry(String tag, byte[] entry) {
    }

    /**
     * The error argument is not passed on; the listener gets the same onHandshakeComplete call for
     * success and failure.
     */
    private void notifyHandshakeDone(SslException error) {
        if (this.alertListener != null) {
        }
        if (this.dataListener != null) {
            this.dataListener.onHandshakeComplete();
        }
    }

    /**
     * Called from the write loops while a handshake is in progress; the listener's
     * waitForHandshake is expected to block until the state changes.
     */
    private void notifyWriteReady() {
        if (this.dataListener != null) {
            this.dataListener.waitForHandshake();
        }
    }

    /**
     * Begins collecting outgoing records; must be paired with finishHandshakeRecording, which the
     * callers do in a finally block.
     */
    private void startHandshakeRecording() {
        handshakeRecorder = new DataBuffer(MAX_FRAGMENT_LENGTH);
    }

    /**
     * The recorder is detached before delivery, so deliverRecord writes the collected flight to
     * the listener instead of appending it to itself again.
     */
    private void finishHandshakeRecording() throws Exception {
        DataBuffer recordMessage = handshakeRecorder;
        handshakeRecorder = null;
        deliverRecord(recordMessage);
    }

    /**
     * Splits the data into chunks of at most 16384 bytes, e.g. 40000 bytes go out as records of
     * 16384, 16384 and 7232, and waits again for any handshake in progress before each chunk. Hint
     * 2 hands a copy of each chunk to onDataWritten, hint 3 passes null, and other hints make no
     * callback.
     */
    private void sendAppRecords(byte[] buffer, int offset, int length, int hint) throws Exception {
        while (length > 0) {
            int iBytesToSend = Math.min(MAX_FRAGMENT_LENGTH, length);
            while (isHandshakeInProgress()) {
                notifyWriteReady();
            }
            // content type 23: application data
            writeRecordBytes((byte) 23, currentParams.version, buffer, offset, iBytesToSend);
            if (hint == 2 && this.dataListener != null) {
                byte[] callbackData = ByteUtils.slice(buffer, offset, iBytesToSend);
                this.dataListener.onDataWritten(callbackData);
            } else if (hint == 3 && this.dataListener != null) {
                this.dataListener.onDataWritten((byte[]) null);
            }
            offset += iBytesToSend;
            length -= iBytesToSend;
        }
    }

    /**
     * Sends only the first size() bytes of the buffer's backing array.
     */
    private void writeRecord(byte recordType, short protocolVersion, DataBuffer dataBuffer) throws Exception {
        writeRecordBytes(recordType, protocolVersion, dataBuffer.getBuffer(), 0, dataBuffer.size());
    }

    /**
     * Frames a record as type (1 byte), version (2) and length (2) followed by the body. Once the
     * write state is active, the framed plaintext is copied to a new buffer that encryptAndSend
     * parses again from its start.
     */
    private void writeRecordBytes(byte recordType, short protocolVersion, byte[] recordBytes, int offset, int length) throws Exception {
        DataBuffer record = newRecord(recordType, protocolVersion);
        record.writeShort(length);
        record.write(recordBytes, offset, length);
        if (currentParams != null && currentParams.isWriteEncrypted()) {
            encryptAndSend(new DataBuffer(record.toByteArray()));
        } else {
            deliverRecord(record);
        }
    }

    /**
     * The handshake length is patched before the message is appended to handshakeBuffer, so the
     * Finished and CertificateVerify hashes include this side's own messages exactly as sent.
     */
    private void sendHandshakeMessage(DataBuffer message) throws Exception {
        setRecordLength(message);
        handshakeBuffer.write(message.getBuffer());
        // content type 22: handshake
        writeRecord((byte) 22, pendingParams.version, message);
    }

    /**
     * Writes the body length, which is the size minus the 4-byte handshake header, at offset 1
     * over the placeholder from newRecordOfType; a Finished message of 16 bytes in total gets
     * length 12.
     */
    private void setRecordLength(DataBuffer dataBuffer) {
        long iContentLen = dataBuffer.size() - 4;
        dataBuffer.setAt(1, iContentLen);
    }

    /**
     * Applies MAC, then padding, then encryption to a framed plaintext record, using the write
     * state's next sequence number for the MAC.
     */
    private void encryptAndSend(DataBuffer clearRecord) throws Exception {
        byte recordType = clearRecord.readByte();
        short protocolVersion = clearRecord.readShort();
        short dataLen = clearRecord.readShort();
        DataBuffer plainBlockText = new DataBuffer();
        int blockSize = currentParams.writeState.suite.getBlockSize();
        byte[] clearText = clearRecord.readBytes(dataLen);
        plainBlockText.write(clearText);
        appendRecordMac(clearText, plainBlockText, currentParams.writeState.nextSequenceNumber(), recordType);
        // Pads so that data, MAC, padding and the final length byte fill whole cipher blocks.
        // Example with 16-byte blocks and 37 bytes of data plus MAC: (37+1)%16 = 6, so 10 filler
        // bytes plus the length byte make 48. With 31 bytes, (31+1)%16 = 0 gives 16, which is
        // reset to 0 so only the length byte is added.
        int blockMod = (plainBlockText.size() + 1) % blockSize;
        int fillerByteCount = blockSize - blockMod;
        if (fillerByteCount == blockSize) {
            fillerByteCount = 0;
        }
        // Each filler byte holds the filler count, the same value as the trailing length byte;
        // decryptRecord checks these bytes under TLS.
        for (int i = 0; i < fillerByteCount; i = i + 1) {
            plainBlockText.writeByte(fillerByteCount);
        }
        plainBlockText.writeByte(fillerByteCount);
        byte[] encryptedText = currentParams.writeState.suite.encrypt(plainBlockText.toByteArray());
        DataBuffer encryptedRecord = newRecord(recordType, protocolVersion);
        encryptedRecord.writeShort(encryptedText.length);
        encryptedRecord.write(encryptedText);
        deliverRecord(encryptedRecord);
    }

    /**
     * While a flight is being recorded, the record is buffered; otherwise it goes to writeOutput
     * with hint 1, and it is dropped if no listener is attached.
     */
    private void deliverRecord(DataBuffer record) {
        byte[] recordBytes = record.getBuffer();
        int recordLen = record.size();
        if (handshakeRecorder == null) {
            if (this.dataListener != null) {
                this.dataListener.writeOutput(recordBytes, 0, recordLen, 1, recordLen);
            }
        } else {
            handshakeRecorder.write(recordBytes, 0, recordLen);
        }
    }

    /**
     * Starts a record with its type and 2-byte version; the caller appends the 2-byte length and
     * the body.
     */
    private DataBuffer newRecord(byte recordType, short protocolVersion) {
        DataBuffer record = new DataBuffer();
        record.append(recordType);
        record.append(protocolVersion);
        return record;
    }

    /**
     * Starts a handshake message with its type and a zero 24-bit length that setRecordLength fills
     * in before sending.
     */
    private DataBuffer newRecordOfType(byte recordType) {
        DataBuffer msg = new DataBuffer();
        msg.append(recordType);
        msg.writeInt24(0);
        return msg;
    }

    /**
     * Handles one complete record taken from the input, from decryption to dispatch.
     */
    private void processRecord(DataBuffer record) throws Exception {
        int recordLength;
        // After close_notify, incoming bytes are passed to the listener raw, without decryption or
        // parsing.
        if (state == STATE_CLOSING) {
            passToListener(record.getBuffer(), 0, record.size());
            return;
        }
        DataBuffer plainText = record;
        if (currentParams != null && currentParams.isReadEncrypted()) {
            plainText = decryptRecord(record);
        }
        
        short protocolVersion;
        if (currentParams != null) {
            protocolVersion = currentParams.version;
        } else if (pendingParams != null) {
            protocolVersion = pendingParams.version;
        } else {
            protocolVersion = chooseProtocolVersion();
        }
        
        byte recordType;
        // The continuation path forces the handshake type, and because the joined buffer is read
        // from its start, recordLength covers the saved header plus both parts of the message.
        if (partialRecord != null) {
            // continuation of a handshake message split across records
            byte[] newExpandedUnreadData = SslUtil.concat(partialRecord, plainText.bytesFrom(5));
            plainText = new DataBuffer(newExpandedUnreadData);
            recordType = 22;
            recordLength = newExpandedUnreadData.length;
            partialRecord = null;
        } else {
            recordType = plainText.readByte();
            protocolVersion = plainText.readShort();
            recordLength = plainText.readShort();
        }
        // Content types per the SSL/TLS record layer: 20 ChangeCipherSpec, 21 alert, 22 handshake,
        // 23 application data.
        switch (recordType) {
            case 20: {
                processChangeCipherSpec();
                break;
            }
            case 21: {
                processAlert(plainText);
                break;
            }
            case 22: {
                processHandshakeRecords(plainText, recordLength);
                break;
            }
            case 23: {
                bufferAppData(plainText, recordLength);
                break;
            }
            default: {
                // An unknown type is only tolerated by a server still waiting for its first
                // ClientHello, where the bytes are tried as an SSL 2.0 style hello using the
                // original, undecrypted record.
                if (state != STATE_CERTIFICATE) throw new SslException(ERROR_UNSUPPORTED, "SSL data packet with unknown Content Type");
                processSslv2Record(record);
            }
        }
    }

    /**
     * An SSL 2.0 style record starts with a 2-byte header whose top bit is set and whose low 15
     * bits give the length, so the bytes 0x80 0x2E mean 46 bytes follow. Only message code 1, the
     * client hello, is accepted. Its bytes from offset 2 start a fresh handshakeBuffer, so the
     * later Finished hash covers them.
     */
    private void processSslv2Record(DataBuffer record) throws Exception {
        record.rewind();
        int clientHelloLength = record.readShort();
        clientHelloLength &= 32767;
        byte protocolCode = record.readByte();
        switch (protocolCode) {
            case 1: {
                handshakeBuffer = new DataBuffer();
                recordHandshakeData(protocolCode, record, 2, clientHelloLength);
                processClientHelloV2(record);
                break;
            }
            default: {
                throw new SslException(ERROR_UNSUPPORTED, "SSL 2.0 not supported");
            }
        }
    }

    /**
     * Messages of type 0 are left out of the handshake hash.
     */
    private void recordHandshakeData(byte handshakeRecordType, DataBuffer record, int startOffset, int bytesToRecord) {
        if (handshakeRecordType == 0) {
            return;
        }
        handshakeBuffer.write(record.getBuffer(), startOffset, bytesToRecord);
    }

    /**
     * Reverses encryptAndSend: decrypts the body, then strips padding and MAC and checks them, and
     * returns a plaintext record with the same header layout as an unencrypted one.
     */
    private DataBuffer decryptRecord(DataBuffer cipherRecord) throws Exception {
        DataBuffer plainRecord = new DataBuffer();
        byte recordType = cipherRecord.readByte();
        plainRecord.append(recordType);
        plainRecord.append(cipherRecord.readShort());
        byte[] cipherText = cipherRecord.readBytes(cipherRecord.readShort());
        byte[] decodedText = currentParams.readState.suite.decrypt(cipherText);
        int dataLen = decodedText.length;
        int messageDigestSize = currentParams.readState.suite.getMacLength();
        // A body too short to hold a MAC and the padding length byte is rejected with a fatal (2)
        // bad_record_mac (20) alert.
        if (dataLen < messageDigestSize + 1) {
            sendAlertRecord(2, 20);
            throw new SslException(ERROR_BAD_MAC, "Invalid MAC found in encrypted packet");
        }
        // A padding length that does not fit is treated as 0 but marked bad, so the MAC is still
        // computed and compared and bad padding ends in the same alert and exception as a bad MAC.
        // Example: 48 decrypted bytes, a 20-byte MAC and last byte 7 leave 48-1-7-20 = 20 bytes of
        // data.
        int paddingLen = decodedText[dataLen - 1] & 255;
        boolean paddingOk = paddingLen <= dataLen - 1 - messageDigestSize;
        if (!paddingOk) {
            paddingLen = 0;
        }
        // Under TLS, compares the bytes just before the length byte with the padding length; for
        // the example above, indices 46 down to 41.
        if (currentParams.isTls()) {
            for (int i = dataLen - 2; i > dataLen - 1 - paddingLen; i = i - 1) {
                if (decodedText[i] != (byte)paddingLen) {
                    paddingOk = false;
                }
            }
        }
        int userDataLen = dataLen - 1 - paddingLen - messageDigestSize;
        // Reading the sequence number advances it even when the check below fails.
        long sequenceNumber = currentParams.readState.nextSequenceNumber();
        byte[] calculatedDigest = computeRecordMacOf(currentParams.readState, decodedText, 0, userDataLen, sequenceNumber, recordType);
        // Differences are ORed over the full MAC length, so the comparison does not stop at the
        // first differing byte; a computed MAC shorter than expected counts as a mismatch.
        int macDiff = paddingOk ? 0 : 1;
        if (calculatedDigest.length < messageDigestSize) {
            macDiff = 1;
        } else {
            for (int i = 0; i < messageDigestSize; i = i + 1) {
                macDiff |= decodedText[userDataLen + i] ^ calculatedDigest[i];
            }
        }
        if (macDiff != 0) {
            sendAlertRecord(2, 20);
            throw new SslException(ERROR_BAD_MAC, "Invalid MAC found in encrypted packet");
        }
        plainRecord.writeShort(userDataLen);
        plainRecord.write(decodedText, 0, userDataLen);
        return new DataBuffer(plainRecord.getBuffer(), 0, plainRecord.size());
    }

    /**
     * Stores the bytes after offset for the next receiveData call, or null when nothing is left.
     */
    private void keepUnconsumed(DataBuffer whole, int offset) {
        int unconsumedBytes = whole.size() - offset;
        if (unconsumedBytes == 0) {
            pendingInput = null;
        } else {
            pendingInput = whole.bytesFrom(offset);
        }
    }

    /**
     * Returns the complete record at offset, or null after saving the remaining bytes when the
     * record is not yet complete.
     */
    private DataBuffer extractRecord(DataBuffer whole, int offset) throws SslException {
        int available = whole.size() - offset;
        // Fewer than 5 bytes cannot hold a record header; this is also the path that clears
        // pendingInput once the buffer has been consumed exactly.
        if (available < 5) {
            keepUnconsumed(whole, offset);
            return null;
        }
        DataBuffer record = null;
        // A recognized content type means a standard 5-byte header, e.g. 17 03 01 00 20 declares a
        // 32-byte body, so 37 bytes must be available.
        if (SslUtil.isContentType(whole.byteAt(offset))) {
            int recordLen = whole.shortAt(offset + 3) + 5;
            if (available < recordLen) {
                keepUnconsumed(whole, offset);
                return null;
            }
            record = new DataBuffer(whole.getBuffer(), offset, recordLen);
        } else {
            // Only a server accepts the SSL 2.0 style header, whose length excludes its own 2
            // bytes.
            if (client) {
                throw new SslException(ERROR_BAD_RECORD, "Unrecognized SSL packet data received.");
            }
            int recordLen = (whole.shortAt(0) & 32767) + 2;
            if (available < recordLen) {
                keepUnconsumed(whole, offset);
                return null;
            }
            record = new DataBuffer(whole.getBuffer(), offset, recordLen);
        }
        return record;
    }

    /**
     * Processes records in input order until extractRecord returns null; after the last complete
     * record, the final call sees 0 bytes left and sets pendingInput to null.
     */
    private void processRecords(DataBuffer buffer) throws Exception {
        int offset = 0;
        boolean moreData = true;
        while (moreData) {
            DataBuffer record = extractRecord(buffer, offset);
            if (record == null || record.size() == 0) {
                moreData = false;
                continue;
            }
            offset += record.size();
            processRecord(record);
        }
    }

    /**
     * Delivers decrypted application data in order; with no listener the data is dropped rather
     * than kept.
     */
    private void bufferAppData(DataBuffer record, int length) throws SslException {
        if (this.dataListener != null) {
            int consumed = 0;
            int offset = record.position();
            byte[] data = record.getBuffer();
            // Older unread bytes are offered first. If the listener still leaves some, the new
            // bytes are queued behind them without being offered: 10 unread bytes with 4 consumed
            // and 20 new bytes leave 26 unread.
            if (this.unreadAppData != null) {
                consumed = passToListener(this.unreadAppData, 0, this.unreadAppData.length);
                if (consumed < this.unreadAppData.length) {
                    DataBuffer unreadAppDataBuffer = new DataBuffer(this.unreadAppData.length - consumed + length);
                    unreadAppDataBuffer.write(this.unreadAppData, consumed, this.unreadAppData.length - consumed);
                    unreadAppDataBuffer.write(data, offset, length);
                    this.unreadAppData = unreadAppDataBuffer.getBuffer();
                    return;
                }
            }
            consumed = passToListener(data, offset, length);
            if (consumed < length) {
                this.unreadAppData = ByteUtils.slice(data, offset + consumed, length - consumed);
            } else {
                this.unreadAppData = null;
            }
        }
    }

    /**
     * Returns the number of bytes the listener consumed; without a listener all bytes count as
     * consumed.
     */
    private int passToListener(byte[] data, int offset, int length) {
        if (this.dataListener != null) {
            return this.dataListener.onDataReceived(data, offset, length);
        }
        return length;
    }

    /**
     * Offers held data to the listener once more; the consumed count is ignored and unreadAppData
     * is left as it was.
     */
    private void flushPending() {
        if (this.dataListener != null && this.unreadAppData != null) {
            passToListener(this.unreadAppData, 0, this.unreadAppData.length);
        }
    }

    /**
     * A close_notify (type 0) at any level flushes held data and enters STATE_CLOSING. Other fatal
     * (level 2) alerts are reported through handleError without throwing, so processing goes on
     * with the next record. Warnings are only logged.
     */
    private void processAlert(DataBuffer record) throws Exception {
        byte alertLevel = record.readByte();
        byte alertType = record.readByte();
        String alertName = SslUtil.alertName(alertType);
        if (alertType == 0) {
            flushPending();
            logDebug("Received ALERT_CLOSE_NOTIFY, closing SSL connection");
            state = STATE_CLOSING;
        } else if (alertLevel == 2) {
            handleError(new SslException(286, "Received fatal alert: " + alertName));
        } else {
            logDebug("Warning Alert: " + alertName);
        }
    }

    /**
     * Switches the read side to the pending keys, then copies the rest of the pending parameters
     * into currentParams.
     */
    private void processChangeCipherSpec() throws Exception {
        // Only after the key exchange: the pending read state must have its keys
        if (state != STATE_NEGOTIATED || pendingParams.readState.suite.getMacSecret() == null) {
            unexpectedMessage("ChangeCipherSpec");
        }
        currentParams.readState = pendingParams.readState;
        currentParams.readState.activate();
        logDebug("ChangeCipherSpec message received. Switching read context");
        currentParams.copyFrom(pendingParams);
    }

    /**
     * One handshake record may hold several messages or only the start of one; each message is 4
     * header bytes plus its 24-bit length.
     */
    private void processHandshakeRecords(DataBuffer record, int length) throws Exception {
        while (length > 0) {
            int handshakeMessageOffset = record.position();
            int handshakeMessageLength = record.int24At(handshakeMessageOffset + 1);
            handshakeMessageLength += 4;
            // Example: a 100-byte body whose first header declares 36 bytes takes the 40-byte
            // slice below, leaving 60; if the next header declares 56, 60 equals 60 and that
            // message is processed in place.
            if (handshakeMessageLength == length) {
                processHandshakeMessage(record);
                partialRecord = null;
                length -= handshakeMessageLength;
                continue;
            }
            if (handshakeMessageLength < length) {
                processHandshakeMessage(new DataBuffer(record.readBytes(handshakeMessageLength)));
                partialRecord = null;
                length -= handshakeMessageLength;
                continue;
            }
            // A message longer than what remains is saved from its header onward, and
            // processRecord joins it with the next record's body.
            partialRecord = record.bytesFrom(handshakeMessageOffset);
            length = 0;
        }
    }

    /**
     * Routes one handshake message to its handler after adding it to handshakeBuffer.
     * CertificateVerify and Finished are added only after they are checked, because their own
     * verification must hash only the messages that precede them.
     */
    private void processHandshakeMessage(DataBuffer record) throws Exception {
        int recordStart = record.position();
        byte msgType = record.readByte();
        int msgLen = record.readInt24();
        // message length plus the 4 byte handshake header
        int recordLength = msgLen + 4;
        switch (msgType) {
            case 0: {
                processHelloRequest(record, msgLen);
                break;
            }
            case 1: {
                // A ClientHello starts a new handshake, so the message hash starts over with it.
                handshakeBuffer = new DataBuffer();
                recordHandshakeData(msgType, record, recordStart, recordLength);
                processClientHello(record, msgLen);
                break;
            }
            case 2: {
                recordHandshakeData(msgType, record, recordStart, recordLength);
                processServerHello(record, msgLen);
                break;
            }
            case 11: {
                recordHandshakeData(msgType, record, recordStart, recordLength);
                processCertificate(record, msgLen);
                break;
            }
            case 12: {
                recordHandshakeData(msgType, record, recordStart, recordLength);
                processServerKeyExchange(record, msgLen);
                break;
            }
            case 13: {
                recordHandshakeData(msgType, record, recordStart, recordLength);
                processCertificateRequest(record, msgLen);
                break;
            }
            case 14: {
                recordHandshakeData(msgType, record, recordStart, recordLength);
                processServerHelloDone(msgLen);
                break;
            }
            case 15: {
                processCertificateVerify(record, msgLen);
                recordHandshakeData(msgType, record, recordStart, recordLength);
                break;
            }
            case 16: {
                recordHandshakeData(msgType, record, recordStart, recordLength);
                processClientKeyExchange(record, msgLen);
                // On the server, keys can be derived as soon as the client's key exchange has
                // produced the master secret.
                deriveKeyBlock(pendingParams);
                break;
            }
            case 20: {
                processFinished(record, msgLen);
                recordHandshakeData(msgType, record, recordStart, recordLength);
                // A resuming client and a non-resuming server send their ChangeCipherSpec and
                // Finished only after verifying the peer's Finished; the other two cases sent
                // theirs earlier. Either way the connection then counts as established.
                if (client && resumed || !client && !resumed) {
                    sendChangeCipherSpec();
                    sendFinished(pendingParams);
                }
                logNegotiatedParams();
                break;
            }
            default: {
                logDebug("Unexpected Handshake message: " + msgType);
            }
        }
    }

    private void processHelloRequest(DataBuffer record, int length) throws Exception {
        logDebug("HelloRequest message received; server wants to renegotiate connection");
        // Ignored unless connected, so a renegotiation request that arrives during a handshake has
        // no effect.
        if (state != STATE_CONNECTED) return;
        sendClientHello();
    }

    private void processClientHello(DataBuffer record, int length) throws Exception {
        logDebug("ClientHello message received");
        // Accepted while waiting for the first hello or, for renegotiation, once connected;
        // anything else aborts with an unexpected_message alert.
        if (state != STATE_CONNECTED && state != STATE_CERTIFICATE) {
            unexpectedMessage("ClientHello");
        }
        pendingParams = createSecurityParams();
        short clientVersion = record.readShort();
        pendingParams.clientVersion = clientVersion;
        pendingParams.version = negotiateVersion(clientVersion);
        pendingParams.clientRandom = record.readBytes(32);
        int sessionIdLen = record.readByte();
        byte[] sessionId = record.readBytes(sessionIdLen);
        // An unknown or uncached session ID is replaced with 32 fresh random bytes, which means a
        // full handshake under a new ID.
        SslSession clientSession = lookupSession(sessionId);
        if (clientSession == null) {
            sessionId = newRandomBytes32();
        }
        // The suite list length is in bytes and each suite takes 2, so 8 bytes mean 4 suites.
        int cipherSuitesCount = record.readShort();
        cipherSuitesCount = cipherSuitesCount / 2;
        int[] cipherSuites = new int[cipherSuitesCount];
        for (int i = 0; i < cipherSuitesCount; i = i + 1) {
            cipherSuites[i] = record.readShort();
        }
        CipherSuite commonSuite = CipherSuite.select(cipherSuites, certificate, cipherSuiteFilter, requireClientAuth);
        if (commonSuite == null) {
            sendAlertRecord(2, 40);
            throw new SslException(ERROR_UNSUPPORTED, "Could not agree on a cipher suite");
        }
        logDebug("Choosing Cipher Suite " + commonSuite);
        int compressionMethodCount = record.readByte();
        byte[] compressionMethodList = record.readBytes(compressionMethodCount);
        byte compressionMethod = -1;
        // Only the null method (0) is accepted; if the client does not offer it, compressionMethod
        // stays -1 and the handshake fails with a fatal handshake_failure (40).
        for (int i = 0; i < compressionMethodList.length; i = i + 1) {
            if (compressionMethodList[i] != 0) continue;
            compressionMethod = compressionMethodList[i];
            break;
        }
        if (compressionMethod != 0) {
            sendAlertRecord(2, 40);
            throw new SslException(ERROR_UNSUPPORTED, "Could not agree on a compression method");
        }
        pendingParams.sessionId = sessionId;
        pendingParams.readState.setSuite(commonSuite);
        pendingParams.readState.setCompression(compressionMethod);
        // The write state gets its own copy of the suite, so the read and write directions keep
        // separate keys and cipher state.
        pendingParams.writeState.setSuite(commonSuite.copy());
        pendingParams.writeState.setCompression(compressionMethod);
        serverHandshake(clientSession);
    }

    /**
     * Handles an SSL 2.0 style ClientHello that offers SSL 3.0 or later (version 768 or above);
     * such a hello cannot resume a session.
     */
    private void processClientHelloV2(DataBuffer record) throws Exception {
        logDebug("ClientHello (SSL2) message received");
        short version = record.readShort();
        if (version < 768) {
            throw new SslException(ERROR_UNSUPPORTED, "SSL2 not supported");
        }
        pendingParams = createSecurityParams();
        pendingParams.clientVersion = version;
        pendingParams.version = negotiateVersion(version);
        int cipherSuitesCount = record.readShort();
        // Suites in this format take 3 bytes each, so 30 bytes mean 10 suites.
        cipherSuitesCount = cipherSuitesCount / 3;
        short sessionIdLength = record.readShort();
        short challengeLength = record.readShort();
        int[] cipherSuites = new int[cipherSuitesCount];
        for (int i = 0; i < cipherSuitesCount; i = i + 1) {
            cipherSuites[i] = record.readInt24();
        }
        CipherSuite commonSuite = CipherSuite.select(cipherSuites, certificate, cipherSuiteFilter, requireClientAuth);
        if (commonSuite == null) {
            sendAlertRecord(2, 40);
            throw new SslException(ERROR_UNSUPPORTED, "Could not agree on a cipher suite");
        }
        logDebug("Choosing Cipher Suite " + commonSuite);
        record.readBytes(sessionIdLength);
        byte[] sessionId = newRandomBytes32();
        byte[] challenge = record.readBytes(challengeLength);
        // The challenge becomes the 32-byte client random. Shorter challenges of at least 16 bytes
        // are right-aligned behind leading zeros, so a 16-byte challenge fills bytes 16 to 31;
        // longer ones keep their last 32 bytes, and exactly 32 bytes are used as they are.
        if (challengeLength < 16) {
            throw new SslException(278, "SSL2 ClientHello challenge too short");
        } else if (challengeLength >= 16 && challengeLength < 32) {
            byte[] resizedChallenge = new byte[32];
            System.arraycopy(challenge, 0, resizedChallenge, resizedChallenge.length - challengeLength, challengeLength);
            challenge = resizedChallenge;
        } else if (challengeLength > 32) {
            byte[] resizedChallenge = new byte[32];
            System.arraycopy(challenge, challenge.length - resizedChallenge.length, resizedChallenge, 0, resizedChallenge.length);
            challenge = resizedChallenge;
        }
        pendingParams.sessionId = sessionId;
        pendingParams.clientRandom = challenge;
        pendingParams.readState.setSuite(commonSuite);
        pendingParams.writeState.setSuite(commonSuite.copy());
        pendingParams.readState.setCompression(0);
        pendingParams.writeState.setCompression(0);
        serverHandshake(null);
    }

    /**
     * Sends ServerHello and, on the first handshake, creates currentParams so later records have
     * parameters to read.
     */
    private void serverHandshake(SslSession clientSession) throws Exception {
        sendServerHello(pendingParams);
        state = STATE_NEGOTIATED;
        if (currentParams == null) {
            currentParams = createSecurityParams();
        }
        // For resumption, the cached master secret is reused and this side sends ChangeCipherSpec
        // and Finished at once; the client answers with its own, which the Finished case in
        // processHandshakeMessage verifies.
        if (clientSession != null) {
            pendingParams.masterSecret = clientSession.getMasterSecret();
            resumed = true;
            deriveKeyBlock(pendingParams);
            sendChangeCipherSpec();
            sendFinished(pendingParams);
            return;
        }
        // Batches Certificate, ServerKeyExchange, CertificateRequest and ServerHelloDone into one
        // write; the finally block flushes the recorder even if a step fails.
        startHandshakeRecording();
        try {
            if (certificate != null && !pendingParams.readState.suite.isAnonymous()) {
                sendCertificate();
            }
            sendServerKeyExchange();
            if (requireClientAuth && !pendingParams.readState.suite.isAnonymous()) {
                sendCertificateRequest();
            }
            sendServerHelloDone();
        }
        finally {
            finishHandshakeRecording();
        }
    }

    /**
     * Handles the server's reply to this side's ClientHello and detects whether the server agreed
     * to resume the offered session.
     */
    private void processServerHello(DataBuffer record, int length) throws Exception {
        logDebug("ServerHello message received");
        if (state != STATE_NEW) {
            unexpectedMessage("ServerHello");
        }
        short version = record.readShort();
        // length counts down the fixed fields to detect trailing extensions: 2 for the version, 32
        // for the random, 1 plus the ID length, and 3 for suite and compression. Example: 70 bytes
        // with a 32-byte ID leave 70-2-32-33-3 = 0, so there are no extensions.
        length = length - 2;
        byte[] serverRandom = record.readBytes(32);
        length = length - 32;
        int sessionIdLen = record.readByte();
        byte[] sessionId = record.readBytes(sessionIdLen);
        length = length - (sessionId.length + 1);
        short cipherSuite = record.readShort();
        byte compressionMethod = record.readByte();
        length = length - 3;
        pendingParams.version = version;
        pendingParams.serverRandom = serverRandom;
        pendingParams.sessionId = sessionId;
        pendingParams.readState.setSuiteId(cipherSuite);
        pendingParams.readState.setCompression(compressionMethod);
        pendingParams.writeState.setSuiteId(cipherSuite);
        pendingParams.writeState.setCompression(compressionMethod);
        // Extensions are read past and ignored.
        if (length > 0) {
            short extensionsLength = record.readShort();
            if (extensionsLength > 0) {
                record.readBytes(extensionsLength);
            }
        }
        logDebug("Selected " + pendingParams.readState.suite + " cipher suite");
        state = STATE_HELLO;
        resumed = false;
        // A matching session ID means resumption: keys are derived from the master secret that
        // createSecurityParams took from the stored session, and the client waits for the server's
        // ChangeCipherSpec and Finished.
        if (session != null && sessionId.length > 0 && session.matchesId(sessionId)) {
            state = STATE_NEGOTIATED;
            deriveKeyBlock(pendingParams);
            if (currentParams == null) {
                currentParams = pendingParams;
            } else {
                currentParams.copyFrom(pendingParams);
            }
            resumed = true;
            logDebug("Resuming previous SSL session.");
        }
    }

    private void processCertificate(DataBuffer record, int length) throws Exception {
        logDebug("Certificate message received");
        // A client expects this right after ServerHello; a server expects it only after having
        // sent a CertificateRequest.
        if (client && state != STATE_HELLO || !client && state != STATE_FINISHING) {
            unexpectedMessage("Certificate");
        }
        int certificatesLength = record.readInt24();
        int lengthCount = 0;
        // Zero-length entries are skipped by counting their 3-byte length field; the first
        // non-empty certificate becomes the peer certificate and the remaining entries are not
        // read.
        while (lengthCount < certificatesLength) {
            int certificateLength = record.readInt24();
            lengthCount = lengthCount + 3;
            if (certificateLength > 0) {
                byte[] certificateEncoded = record.readBytes(certificateLength);
                X509Cert certificateDecoded = new X509Cert(certificateEncoded);
                lengthCount = lengthCount + certificateLength;
                pendingParams.peerCertificate = certificateDecoded;
                break;
            }
            continue;
        }
        if (pendingParams.peerCertificate == null && !client && requireClientAuth) {
            throw new SslException(276, "Client did not send any certificates and SSLAuthenticateClients is true");
        }
        verifyPeerCertificate(pendingParams.peerCertificate);
        // The server now expects ClientKeyExchange and CertificateVerify, which both accept
        // STATE_KEY_EXCHANGE.
        if (!client) {
            state = STATE_KEY_EXCHANGE;
        }
    }

    /**
     * Checks the client's signature over the handshake messages before this one; since this
     * message is recorded after the check, handshakeHash does not yet include it.
     */
    private void processCertificateVerify(DataBuffer record, int length) throws Exception {
        logDebug("CertificateVerify message received");
        if (state != STATE_KEY_EXCHANGE) {
            unexpectedMessage("CertificateVerify");
        }
        int signatureLength = record.readShort();
        byte[] signature = record.readBytes(signatureLength);
        byte[] hsHash = handshakeHash();
        Digest sigEngine = null;
        byte[] hashToVerify;
        // SSL 3.0 uses the padded MD5+SHA1 construction with the master secret and no sender
        // label; TLS uses a combined MD5 and SHA1 digest.
        if (pendingParams.isSsl3()) {
            hashToVerify = computeSsl3Digest(null, pendingParams.masterSecret, hsHash);
        } else {
            sigEngine = CryptoUtil.getDigest("MD5SHA1");
            hashToVerify = sigEngine.digest(hsHash);
        }
        if (!pendingParams.verify(hashToVerify, signature)) {
            logDebug("Could not validate client certificate verify message");
            throw new SslException(276, "Could not verify certificate verify signature");
        }
        state = STATE_NEGOTIATED;
    }

    private void processServerKeyExchange(DataBuffer record, int length) throws Exception {
        logDebug("ServerKeyExchange message received");
        if (state != STATE_HELLO) {
            unexpectedMessage("ServerKeyExchange");
        }
        // Key exchange types 1 and 2 carry RSA parameters; every other type is parsed as
        // Diffie-Hellman parameters.
        switch (pendingParams.readState.suite.getKeyExchangeType()) {
            case 1: 
            case 2: {
                processRsaServerParams(record, length);
                break;
            }
            default: {
                processDhServerParams(record, length);
            }
        }
    }

    /**
     * The requested certificate types and CA names are read and discarded; only the fact of the
     * request is kept, which later makes the client send its certificate.
     */
    private void processCertificateRequest(DataBuffer record, int length) throws Exception {
        logDebug("CertificateRequest message received");
        if (state != STATE_HELLO) {
            unexpectedMessage("CertificateRequest");
        }
        byte requestedTypesCount = record.readByte();
        int[] requestedCertTypes = new int[requestedTypesCount];
        for (int i = 0; i < requestedTypesCount; i = i + 1) {
            requestedCertTypes[i] = record.readByte();
        }
        int requestedAuthNamesLength = record.readShort();
        byte[] unused = record.readBytes(requestedAuthNamesLength);
        pendingParams.certificateRequested = true;
    }

    /**
     * Reads the prime, generator and server public value, each with a 2-byte length prefix. These
     * exact bytes, sliced back out of the record, are what the server signed, and the signature
     * follows them in the record.
     */
    private void processDhServerParams(DataBuffer record, int length) throws Exception {
        DhKeyAgreement dhParams = DhKeyAgreement.create();
        int recordPos = record.position();
        int primeSize = record.readShort();
        byte[] primeModulus = record.readBytes(primeSize);
        dhParams.setPrime(primeModulus);
        int generatorSize = record.readShort();
        byte[] generator = record.readBytes(generatorSize);
        dhParams.setGenerator(generator);
        int publicKeySize = record.readShort();
        byte[] publicKey = record.readBytes(publicKeySize);
        dhParams.setPeerPublicKey(publicKey);
        int bytesRead = record.position() - recordPos;
        byte[] signedParams = record.copyBytes(recordPos, bytesRead);
        // Anonymous suites carry no signature, so none is read or checked.
        if (!pendingParams.readState.suite.isAnonymous()) {
            verifyKeyExchangeSignature(signedParams, record);
        }
        pendingParams.keyAgreement = dhParams;
    }

    /**
     * Reads the ephemeral modulus and exponent and checks the server's signature over them; unlike
     * the DH case, the signature is checked for every suite.
     */
    private void processRsaServerParams(DataBuffer record, int length) throws Exception {
        RsaKeyParams rsaParams = new RsaKeyParams();
        int recordPos = record.position();
        byte[] modulus = record.readBytes(record.readShort());
        rsaParams.modulus = modulus;
        byte[] exponent = record.readBytes(record.readShort());
        rsaParams.exponent = exponent;
        int bytesRead = record.position() - recordPos;
        byte[] signedParams = record.copyBytes(recordPos, bytesRead);
        verifyKeyExchangeSignature(signedParams, record);
        pendingParams.setRsaKey(rsaParams);
    }

    /**
     * Sends the client's whole second flight in one batch: Certificate if one was requested,
     * ClientKeyExchange, CertificateVerify if requested, then ChangeCipherSpec and Finished.
     * sendCertificate sends an empty list when there is no certificate, while
     * sendCertificateVerify then sends nothing.
     */
    private void processServerHelloDone(int length) throws Exception {
        logDebug("ServerHelloDone message received");
        state = STATE_NEGOTIATED;
        startHandshakeRecording();
        try {
            if (pendingParams.certificateRequested) {
                sendCertificate();
            }
            sendClientKeyExchange();
            if (pendingParams.certificateRequested) {
                sendCertificateVerify();
            }
            sendChangeCipherSpec();
            sendFinished(pendingParams);
        }
        finally {
            finishHandshakeRecording();
        }
    }

    /**
     * Compares the peer's Finished with the value computed from the messages so far, using the
     * peer's sender label (false); the message itself is added to handshakeBuffer only after this
     * check. MessageDigest.isEqual compares both length and content.
     */
    private void processFinished(DataBuffer record, int length) throws Exception {
        if (state != STATE_NEGOTIATED) {
            unexpectedMessage("Finished");
        }
        byte[] finished = record.readBytes(length);
        byte[] senderLabel = currentParams.getFinishedLabel(false);
        byte[] verificationData = computeFinishedVerify(currentParams, senderLabel);
        if (!MessageDigest.isEqual(verificationData, finished)) {
            // A mismatch ends the handshake with a fatal handshake_failure (40) alert.
            sendAlertRecord(2, 40);
            throw new SslException(286, "Could not verify the Finished message received");
        }
        logDebug("Finished message received and verified successfully");
    }

    private void processClientKeyExchange(DataBuffer record, int length) throws Exception {
        if (state != STATE_NEGOTIATED && state != STATE_KEY_EXCHANGE) {
            unexpectedMessage("ClientKeyExchange");
        }
        switch (pendingParams.readState.suite.getKeyExchangeType()) {
            case 1: 
            case 2: {
                processRsaClientKeyExchange(record, length);
                break;
            }
            default: {
                processDhClientKeyExchange(record, length);
            }
        }
    }

    /**
     * Under TLS the encrypted pre-master secret has a 2-byte length prefix; under SSL 3.0 the
     * whole message body is the encrypted value.
     */
    private void processRsaClientKeyExchange(DataBuffer record, int length) throws Exception {
        logDebug("ClientKeyExchange message with rsa encrypted pre-master-secret received");
        int encryptedKeySize = length;
        if (pendingParams.isTls()) {
            encryptedKeySize = record.readShort();
        }
        byte[] encryptedKey = record.readBytes(encryptedKeySize);
        byte[] premasterSecret = pendingParams.decrypt(encryptedKey);
        // The decrypted secret must start with the version the client first offered, not the
        // negotiated one.
        short majorVersion = (byte)(pendingParams.clientVersion >> 8);
        short minorVersion = (byte)(pendingParams.clientVersion & 255);
        // When the check fails, the handshake goes on with a random secret, so it fails later at
        // the Finished check rather than here.
        if (premasterSecret[0] != majorVersion || premasterSecret[1] != minorVersion) {
            // Implement Bleichbacher's attack countermeasures
            premasterSecret = CryptoUtil.randomBytes(PREMASTER_SECRET_LENGTH);
            logDebug("Failed to decrypt Client RSA pre-master-secret, generating new random one");
        }
        deriveMasterSecret(premasterSecret);
        wipe(premasterSecret);
    }

    private void processDhClientKeyExchange(DataBuffer record, int length) throws Exception {
        logDebug("ClientKeyExchange with client's diffie-hellman public key received");
        int publicKeySize = record.readShort();
        byte[] publicKey = record.readBytes(publicKeySize);
        // An empty public value means the client expects its certificate's key to be used; both
        // branches below reject that, with different messages.
        if (publicKey.length != 0) {
            pendingParams.keyAgreement.setPeerPublicKey(publicKey);
            byte[] premasterSecret = pendingParams.keyAgreement.computeSharedSecret();
            deriveMasterSecret(SecurityParams.toUnsignedBytes(premasterSecret));
            wipe(premasterSecret);
        } else {
            if (pendingParams.peerCertificate == null) {
                throw new SslException(276, "Client has no certificate and didn't provide DH keys");
            }
            throw new SslException(ERROR_UNSUPPORTED, "Certificates with Fixed Diffie-Hellman keys not supported at this time");
        }
    }

    /**
     * Besides logging, finishes the handshake: it frees the message hash, enters STATE_CONNECTED
     * and calls notifyHandshakeDone. The MAC length is printed as 4 hex digits, e.g. 20 bytes
     * appear as 0014.
     */
    private void logNegotiatedParams() {
        String logMessage = "Negotiated SSL parameters:";
        logMessage = logMessage + " Protocol: " + ((currentParams.isSsl3()) ? "SSL3" : "TLS1");
        CipherSuite cipherSuite = currentParams.readState.suite;
        logMessage = logMessage + " Cipher: " + cipherSuite.getCipherName() + " Cipher strength: " + cipherSuite.getKeyLength() * 8;
        logMessage = logMessage + " Hash: " + cipherSuite.getHashName();
        logMessage = logMessage + " Hash Strength: " + ByteUtils.toHex((long) cipherSuite.getMacLength(), 4);
        logMessage = logMessage + " Key exchange: " + cipherSuite.getKeyExchangeName();
        logMessage = logMessage + " Key exchange strength: " + currentParams.getKeyExchangeStrength();
        logDebug(logMessage);
        handshakeBuffer = null;
        state = STATE_CONNECTED;
        notifyHandshakeDone(null);
    }

    /**
     * Sends a fatal unexpected_message (10) alert and throws, so the caller's code after the state
     * check does not run.
     */
    private void unexpectedMessage(String messageName) throws Exception {
        sendAlertRecord(2, 10);
        logDebug("Unexpected " + messageName + " message received from peer. Aborting.");
        throw new SslException(276, messageName);
    }

    /**
     * Starts a client handshake: resets the state, any saved partial message and the message hash,
     * and builds new pending parameters, which carry a session ID to resume when
     * createSecurityParams found a usable one.
     */
    private void sendClientHello() throws Exception {
        state = STATE_NEW;
        partialRecord = null;
        handshakeBuffer = new DataBuffer();
        pendingParams = createSecurityParams();
        DataBuffer clientHello = newRecordOfType((byte) 1);
        pendingParams.clientVersion = chooseProtocolVersion();
        clientHello.append(pendingParams.clientVersion);
        clientHello.write(pendingParams.clientRandom);
        if (pendingParams.sessionId != null) {
            clientHello.writeByte(pendingParams.sessionId.length);
            clientHello.write(pendingParams.sessionId);
        } else {
            clientHello.writeByte(0);
        }
        int[] cipherSuites = CipherSuite.getSuiteIds(cipherSuiteFilter);
        // The suite list length is in bytes, 2 per suite.
        clientHello.writeShort(cipherSuites.length * 2);
        for (int i = 0; i < cipherSuites.length; i = i + 1) {
            clientHello.writeShort(cipherSuites[i]);
        }
        // One compression method is offered: null (0).
        clientHello.writeByte(1);
        clientHello.writeByte(0);
        DataBuffer extensionsBuffer = buildServerNameExtension();
        // The extensions block is appended only when a host name is set; otherwise the hello ends
        // after the compression methods.
        if (extensionsBuffer.size() > 0) {
            clientHello.writeShort(extensionsBuffer.size());
            clientHello.write(extensionsBuffer.toByteArray());
        }
        sendHandshakeMessage(clientHello);
        logDebug("ClientHello message sent");
    }

    /**
     * Builds a server_name extension (type 0) holding one host_name entry (type 0). Example for a
     * 4-byte name: 00 00, extension length 9 (1+2+2+4), list length 7 (1+2+4), 00, name length 4,
     * then the name bytes.
     */
    private DataBuffer buildServerNameExtension() {
        DataBuffer extensionsBuffer = new DataBuffer();
        if (SslEngine.isNonEmpty(this.hostName)) {
            byte[] serverNameBytes = ByteUtils.getBytes(this.hostName);
            extensionsBuffer.writeShort(0);
            extensionsBuffer.writeShort(1 + 2 + 2 + serverNameBytes.length);
            extensionsBuffer.writeShort(1 + 2 + serverNameBytes.length);
            extensionsBuffer.writeByte(0);
            extensionsBuffer.writeShort(serverNameBytes.length);
            extensionsBuffer.write(serverNameBytes);
        }
        return extensionsBuffer;
    }

    /**
     * The reply carries no extensions; the suite and compression come from the read state set in
     * processClientHello.
     */
    private void sendServerHello(SecurityParams securityParams) throws Exception {
        DataBuffer serverHello = newRecordOfType((byte) 2);
        serverHello.append(securityParams.version);
        serverHello.write(securityParams.serverRandom);
        serverHello.writeByte(securityParams.sessionId.length);
        serverHello.write(securityParams.sessionId);
        serverHello.writeShort(securityParams.readState.suite.getId());
        serverHello.writeByte(securityParams.readState.getCompression());
        sendHandshakeMessage(serverHello);
        logDebug("ServerHello message sent");
    }

    private void sendServerHelloDone() throws Exception {
        DataBuffer serverHelloDone = newRecordOfType((byte) 14);
        sendHandshakeMessage(serverHelloDone);
        logDebug("ServerHelloDone message sent");
    }

    private void sendCertificateRequest() throws Exception {
        DataBuffer certificateRequest = newRecordOfType((byte) 13);
        // Asks for a certificate by writing a count of 2 followed by the type codes 1 and 2.
        certificateRequest.writeByte(2);
        certificateRequest.writeByte(1);
        certificateRequest.writeByte(2);
        CertChainBuilder ccb = new CertChainBuilder();
        Vector trustedCACerts = ccb.listTrustedCerts();
        // The CA names length is written as 0 first and patched through setAt once all names have
        // been added; each name adds its bytes plus 2 for its own length prefix.
        int CANamesLenPosition = certificateRequest.position();
        certificateRequest.writeShort(0);
        int totalCANamesLen = 0;
        for (int i = 0; i < trustedCACerts.size(); i++) {
            byte[] CAName = (byte[])trustedCACerts.get(i);
            certificateRequest.writeShort(CAName.length);
            certificateRequest.write(CAName);
            totalCANamesLen = totalCANamesLen + CAName.length + 2;
        }
        certificateRequest.setAt(CANamesLenPosition, totalCANamesLen);
        sendHandshakeMessage(certificateRequest);
        // STATE_FINISHING makes processCertificate accept the client's certificate next.
        state = STATE_FINISHING;
        logDebug("CertificateRequest message sent");
    }

    /**
     * Sends the one-byte ChangeCipherSpec record (type 20) and switches the write side to the
     * pending keys, so the next records sent are encrypted.
     */
    private void sendChangeCipherSpec() throws Exception {
        DataBuffer changeCipherSpec = new DataBuffer();
        changeCipherSpec.writeByte(1);
        writeRecord((byte) 20, pendingParams.version, changeCipherSpec);
        // A client keeps the new session for later resumption; a server hands it to the session
        // cache.
        if (client) {
            session = pendingParams.createSession();
            session.setHostName(hostName);
        } else {
            notifySessionCallback(pendingParams.createSession());
        }
        // A server, and a client on its first handshake, adopt the pending parameters wholesale; a
        // client that already has parameters replaces only the write state here, and the read side
        // follows when the peer's ChangeCipherSpec arrives.
        if (!client || currentParams == null) {
            currentParams = pendingParams;
        }
        currentParams.writeState = pendingParams.writeState;
        currentParams.writeState.activate();
        logDebug("ChangeCipherSpec message sent. Switching write context");
    }

    /**
     * Sent after sendChangeCipherSpec, so it goes out under the new write keys; the verify data is
     * computed before sendHandshakeMessage adds this message to the hash.
     */
    private void sendFinished(SecurityParams securityParams) throws Exception {
        byte[] senderLabel = securityParams.getFinishedLabel(true);
        DataBuffer finished = newRecordOfType((byte) 20);
        byte[] verificationData = computeFinishedVerify(securityParams, senderLabel);
        finished.write(verificationData);
        sendHandshakeMessage(finished);
        logDebug("Finished message sent");
    }

    /**
     * Sends level then type as a record of type 21, encrypted once the write state is active; the
     * version comes from the pending parameters when a handshake is under way.
     */
    private void sendAlertRecord(int alertLevel, int alertType) throws Exception {
        DataBuffer alertMessage = new DataBuffer(2);
        alertMessage.writeByte(alertLevel);
        alertMessage.writeByte(alertType);
        writeRecord((byte) 21, (pendingParams != null) ? pendingParams.version : currentParams.version, alertMessage);
    }

    /**
     * Returns the raw concatenated messages, not a digest; callers hash the result themselves.
     */
    private byte[] handshakeHash() {
        return handshakeBuffer.toByteArray();
    }

    private void sendCertificate() throws Exception {
        DataBuffer certificateMessage = newRecordOfType((byte) 11);
        if (certificate == null) {
            certificateMessage.writeInt24(0);
        } else {
            byte[] certificateEncoded = null;
            DataBuffer certificateChainBuffer = new DataBuffer();
            X509Cert[] certificateChain = null;
            try {
                certificateChain = certificate.getCertificateChain();
            }
            catch (SslException e) {
                sendAlert(ERROR_CERTIFICATE_CHAIN, "Could not get certificate chain for our certificate");
                certificateChain = new X509Cert[] {
                    certificate
                };
            }
            // the last certificate of a longer chain (the root) is not sent
            int j = 0;
            // A chain of 3 sends indices 0 and 1; a one-certificate chain is still sent because j
            // <= 0 holds for its only entry. Certificates with empty encodings are skipped.
            while (j < certificateChain.length && (j != certificateChain.length - 1 || j <= 0)) {
                certificateEncoded = certificateChain[j].getEncoded();
                if (certificateEncoded != null && certificateEncoded.length > 0) {
                    certificateChainBuffer.writeInt24(certificateEncoded.length);
                    certificateChainBuffer.write(certificateEncoded);
                }
                j = j + 1;
            }
            certificateMessage.writeInt24(certificateChainBuffer.size());
            certificateMessage.write(certificateChainBuffer.getBuffer(), 0, certificateChainBuffer.size());
        }
        sendHandshakeMessage(certificateMessage);
        logDebug("Certificate sent to peer");
    }

    /**
     * Type 2 sends a message only when an ephemeral RSA key is needed, types 5 to 10 send
     * Diffie-Hellman parameters, and all other types send no ServerKeyExchange.
     */
    private void sendServerKeyExchange() throws Exception {
        switch (pendingParams.readState.suite.getKeyExchangeType()) {
            case 2: {
                if (pendingParams.needsEphemeralRsa()) {
                    sendRsaServerKeyExchange();
                }
                break;
            }
            case 5: 
            case 6: 
            case 7: 
            case 8: 
            case 9: 
            case 10: {
                sendDhServerKeyExchange();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Generates a temporary RSA key, which setRsaKey installs for decrypting the client's
     * pre-master secret, and sends its modulus and exponent with 2-byte length prefixes, signed
     * together with both randoms.
     */
    private void sendRsaServerKeyExchange() throws Exception {
        RsaKeyParams rsaParams = SecurityParams.generateRsaKey();
        byte[] modulus = SecurityParams.toUnsignedBytes(rsaParams.modulus);
        byte[] exponent = SecurityParams.toUnsignedBytes(rsaParams.exponent);
        pendingParams.setRsaKey(rsaParams);
        DataBuffer keyExchangeParams = new DataBuffer(modulus.length + exponent.length + 4);
        keyExchangeParams.writeShort(modulus.length);
        keyExchangeParams.write(modulus);
        keyExchangeParams.writeShort(exponent.length);
        keyExchangeParams.write(exponent);
        byte[] paramsBytes = keyExchangeParams.toByteArray();
        DataBuffer serverKeyExchange = newRecordOfType((byte) 12);
        serverKeyExchange.write(paramsBytes);
        byte[] signature = computeServerKeySignature(paramsBytes);
        serverKeyExchange.writeShort(signature.length);
        serverKeyExchange.write(signature);
        sendHandshakeMessage(serverKeyExchange);
        logDebug("ServerKeyExchange message with ephemeral RSA keys sent");
    }

    /**
     * Generates fresh Diffie-Hellman parameters, using the suite's exportable flag, and sends
     * prime, generator and public value with 2-byte length prefixes; the key agreement is kept for
     * processDhClientKeyExchange.
     */
    private void sendDhServerKeyExchange() throws Exception {
        DhKeyAgreement dhParams = DhKeyAgreement.createEphemeral();
        dhParams.generateParameters(pendingParams.readState.suite.isExportable());
        byte[] dhPrime = SecurityParams.toUnsignedBytes(dhParams.getPrime());
        byte[] dhBase = dhParams.getGenerator();
        byte[] dhPublicValue = SecurityParams.toUnsignedBytes(dhParams.getPublicKey());
        DataBuffer keyExchangeParams = new DataBuffer(dhPrime.length + dhBase.length + dhPublicValue.length + 6);
        keyExchangeParams.writeShort(dhPrime.length);
        keyExchangeParams.write(dhPrime);
        keyExchangeParams.writeShort(dhBase.length);
        keyExchangeParams.write(dhBase);
        keyExchangeParams.writeShort(dhPublicValue.length);
        keyExchangeParams.write(dhPublicValue);
        byte[] paramsBytes = keyExchangeParams.toByteArray();
        DataBuffer serverKeyExchange = newRecordOfType((byte) 12);
        serverKeyExchange.write(paramsBytes);
        // Anonymous suites send no signature, matching the reading side in processDhServerParams.
        if (!pendingParams.readState.suite.isAnonymous()) {
            byte[] signature = computeServerKeySignature(paramsBytes);
            serverKeyExchange.writeShort(signature.length);
            serverKeyExchange.write(signature);
        }
        pendingParams.keyAgreement = dhParams;
        sendHandshakeMessage(serverKeyExchange);
        logDebug("ServerKeyExchange message with Diffie-Hellman keys sent");
    }

    /**
     * Each branch sets the master secret, so the key block can be derived right after it.
     */
    private void sendClientKeyExchange() throws Exception {
        switch (pendingParams.writeState.suite.getKeyExchangeType()) {
            case 1: 
            case 2: {
                sendRsaClientKeyExchange();
                break;
            }
            default: {
                sendDhClientKeyExchange();
            }
        }
        deriveKeyBlock(pendingParams);
    }

    /**
     * Builds 48 random bytes whose first two bytes are overwritten with the offered client
     * version, which processRsaClientKeyExchange checks on the server; the secret is wiped only
     * after the encrypted form has been sent.
     */
    private void sendRsaClientKeyExchange() throws Exception {
        byte[] premasterSecret = CryptoUtil.randomBytes(PREMASTER_SECRET_LENGTH);
        premasterSecret[0] = (byte)(pendingParams.clientVersion >> 8);
        premasterSecret[1] = (byte)(pendingParams.clientVersion & 255);
        deriveMasterSecret(premasterSecret);
        DataBuffer clientKeyExchange = newRecordOfType((byte) 16);
        pendingParams.encryptTo(premasterSecret, clientKeyExchange);
        sendHandshakeMessage(clientKeyExchange);
        logDebug("ClientKeyExchange message with encrypted pre-master-secret sent");
        wipe(premasterSecret);
    }

    /**
     * Generates the client's key pair against the server's parameters and sends its public value.
     */
    private void sendDhClientKeyExchange() throws Exception {
        pendingParams.keyAgreement.generateKeyPair();
        byte[] dhPublicValue = pendingParams.keyAgreement.getPublicKey();
        DataBuffer clientKeyExchange = newRecordOfType((byte) 16);
        // A public value of odd length is sent without its first byte, so 129 bytes go out as 128;
        // an even length is sent unchanged.
        if ((dhPublicValue.length & 1) != 0) {
            clientKeyExchange.writeShort(dhPublicValue.length - 1);
            clientKeyExchange.write(dhPublicValue, 1, dhPublicValue.length - 1);
        } else {
            clientKeyExchange.writeShort(dhPublicValue.length);
            clientKeyExchange.write(dhPublicValue);
        }
        sendHandshakeMessage(clientKeyExchange);
        logDebug("ClientKeyExchange message with Diffie-Hellman public key sent");
        // The shared secret is computed only after the public value has been sent.
        byte[] premasterSecret = pendingParams.keyAgreement.computeSharedSecret();
        deriveMasterSecret(SecurityParams.toUnsignedBytes(premasterSecret));
        wipe(premasterSecret);
    }

    /**
     * Signs the handshake messages sent and received so far; without a local certificate nothing
     * is sent.
     */
    private void sendCertificateVerify() throws Exception {
        if (certificate == null) {
            return;
        }
        DataBuffer certificateVerify = newRecordOfType((byte) 15);
        byte[] hsHash = handshakeHash();
        byte[] hashToSign = null;
        Digest sigEngine = null;
        if (pendingParams.isSsl3()) {
            hashToSign = computeSsl3Digest(null, pendingParams.masterSecret, hsHash);
        } else {
            sigEngine = CryptoUtil.getDigest("MD5SHA1");
            hashToSign = sigEngine.digest(hsHash);
        }
        byte[] signature = pendingParams.sign(hashToSign);
        certificateVerify.writeShort(signature.length);
        certificateVerify.write(signature);
        sendHandshakeMessage(certificateVerify);
    }

    /**
     * SSL 3.0 yields 36 bytes (16 from MD5 plus 20 from SHA1); TLS 1.0 yields 12 bytes of PRF
     * output over the combined MD5 and SHA1 digest of the messages. TLS 1.2 is rejected.
     */
    private byte[] computeFinishedVerify(SecurityParams securityParams, byte[] senderName) throws Exception {
        byte[] masterSecret = securityParams.masterSecret;
        byte[] hsHash = handshakeHash();
        if (securityParams.isSsl3()) {
            return computeSsl3Digest(senderName, masterSecret, hsHash);
        }
        if (securityParams.isTls12()) {
            throw new SslException(ERROR_UNSUPPORTED, "TLS v1.2 not supported yet");
        } else {
            byte[] hashIdentifier = CryptoUtil.getDigest("MD5SHA1").digest(hsHash);
            return currentParams.prf(masterSecret, senderName, hashIdentifier, 12);
        }
    }

    /**
     * Computes, for MD5 and for SHA1 separately, an inner hash of messages, optional sender label,
     * master secret and pad1, then an outer hash of master secret, pad2 and the inner result, and
     * joins the two outputs.
     */
    private byte[] computeSsl3Digest(byte[] senderLabel, byte[] masterSecret, byte[] hash) throws Exception {
        Digest md5 = Digest.getInstance("MD5");
        Digest sha1 = Digest.getInstance("SHA1");
        byte[] md5Pad1 = CipherSuite.MD5_PAD1;
        byte[] shaPad1 = CipherSuite.SHA_PAD1;
        byte[] md5Pad2 = CipherSuite.MD5_PAD2;
        byte[] shaPad2 = CipherSuite.SHA_PAD2;
        DataBuffer ssl3Hash = new DataBuffer();
        ssl3Hash.write(hash);
        if (senderLabel != null) {
            ssl3Hash.write(senderLabel);
        }
        ssl3Hash.write(masterSecret);
        byte[] firstMd5Hash = ssl3Hash.toByteArray();
        byte[] firstShaHash = ssl3Hash.toByteArray();
        byte[] md5hash = ssl3InnerHash(md5, firstMd5Hash, md5Pad1);
        md5hash = ssl3OuterHash(md5, masterSecret, md5Pad2, md5hash);
        byte[] shahash = ssl3InnerHash(sha1, firstShaHash, shaPad1);
        shahash = ssl3OuterHash(sha1, masterSecret, shaPad2, shahash);
        return SslUtil.concat(md5hash, shahash);
    }

    /**
     * TLS derives the 48-byte master secret from a label plus client and server randoms; SSL 3.0
     * uses only the two randoms.
     */
    private void deriveMasterSecret(byte[] premasterSecret) throws Exception {
        traceEntry("pre-master-secret", premasterSecret);
        pendingParams.masterSecret = pendingParams.isTls() ? deriveTls10MasterSecret(premasterSecret) : deriveSsl3MasterSecret(premasterSecret);
        traceEntry("master-secret", pendingParams.masterSecret);
        logDebug("Master Secret Key generated");
    }

    private byte[] deriveTls10MasterSecret(byte[] premasterSecret) throws Exception {
        byte[] masterSecretLabel = SslUtil.MASTER_SECRET_LABEL;
        byte[] rnd1 = pendingParams.clientRandom;
        traceEntry("client-random", rnd1);
        byte[] rnd2 = pendingParams.serverRandom;
        traceEntry("server-random", rnd2);
        byte[] seed = SslUtil.concat3(masterSecretLabel, rnd1, rnd2);
        return pendingParams.computeMasterSecret(premasterSecret, seed, 48);
    }

    private byte[] deriveSsl3MasterSecret(byte[] premasterSecret) throws Exception {
        byte[] rnd1 = pendingParams.clientRandom;
        traceEntry("client-random", rnd1);
        byte[] rnd2 = pendingParams.serverRandom;
        traceEntry("server-random", rnd2);
        byte[] seed = SslUtil.concat(rnd1, rnd2);
        return pendingParams.computeMasterSecret(premasterSecret, seed, 48);
    }

    /**
     * Resets the digest first, so each call starts from an empty state, then feeds the data
     * followed by the pad.
     */
    private byte[] ssl3InnerHash(Digest digest, byte[] hash, byte[] pad) throws CryptoException {
        digest.reset();
        digest.process(hash, 0, hash.length, hash, 0);
        digest.update(pad, 0, pad.length);
        return CryptoUtil.finish(digest);
    }

    /**
     * Resets, then feeds key, pad and inner hash in that order.
     */
    private byte[] ssl3OuterHash(Digest digest, byte[] key, byte[] pad, byte[] hash) throws CryptoException {
        digest.reset();
        digest.process(key, 0, key.length, key, 0);
        digest.process(pad, 0, pad.length, pad, 0);
        digest.update(hash, 0, hash.length);
        return CryptoUtil.finish(digest);
    }

    /**
     * New parameters default to version 769 (TLS 1.0) and inherit the session ID, peer certificate
     * and master secret of the current parameters, so a renegotiation can offer to resume. A
     * stored session overrides these when it is resumable, resumption is allowed and its host
     * matches.
     */
    private SecurityParams createSecurityParams() throws Exception {
        SecurityParams securityParams = new SecurityParams();
        securityParams.client = client;
        securityParams.version = 769;
        securityParams.localCertificate = certificate;
        if (currentParams != null) {
            securityParams.sessionId = currentParams.sessionId;
            securityParams.peerCertificate = currentParams.peerCertificate;
            securityParams.masterSecret = currentParams.masterSecret;
        }
        if (session != null && session.isResumable() && sessionResumeAllowed && session.matchesHost(hostName)) {
            securityParams.sessionId = session.getId();
            securityParams.masterSecret = session.getMasterSecret();
        }
        // random value: 4 bytes of time followed by 28 random bytes
        DataBuffer temp = new DataBuffer();
        // The random is 32 bytes: 4 bytes of seconds since the epoch followed by 28 random bytes;
        // only this side's random is set here, and the peer's arrives in its hello.
        temp.writeInt32(System.currentTimeMillis() / 1000);
        temp.writeRandom(28);
        if (client) {
            securityParams.clientRandom = temp.toByteArray();
        } else {
            securityParams.serverRandom = temp.toByteArray();
        }
        return securityParams;
    }

    /**
     * Expands the master secret into 256 bytes using server random then client random, the reverse
     * of the master-secret seed, and cuts it in order into client MAC key, server MAC key, client
     * key, server key, client IV and server IV. With a 20-byte MAC, 16-byte keys and 16-byte
     * blocks this uses 104 of the 256 bytes.
     */
    private void deriveKeyBlock(SecurityParams secParams) throws Exception {
        byte[] masterSecret = secParams.masterSecret;
        CipherSuite suite = secParams.readState.suite;
        byte[] masterLabel = secParams.isSsl3() ? ByteConstants.EMPTY : SslUtil.KEY_EXPANSION_LABEL;
        byte[] seed = SslUtil.concat(secParams.serverRandom, secParams.clientRandom);
        byte[] kBlock = secParams.prf(masterSecret, masterLabel, seed, 256);
        traceEntry("Key Block", kBlock);
        DataBuffer keyBlock = new DataBuffer(kBlock);
        byte[] clientMacKey = keyBlock.readBytes(suite.getMacLength());
        traceEntry("Client MAC Key", clientMacKey);
        byte[] serverMacKey = keyBlock.readBytes(suite.getMacLength());
        traceEntry("Server MAC Key", serverMacKey);
        byte[] clientEncKey = keyBlock.readBytes(suite.getKeyLength());
        byte[] serverEncKey = keyBlock.readBytes(suite.getKeyLength());
        // Exportable suites derive their final keys from the raw keys with client random first,
        // and take their IVs from a separate PRF output of twice the block size keyed with an
        // empty secret.
        if (suite.isExportable()) {
            seed = SslUtil.concat(secParams.clientRandom, secParams.serverRandom);
            clientEncKey = secParams.prf(clientEncKey, SslUtil.CLIENT_WRITE_KEY_LABEL, seed, suite.getExportKeyLength());
            serverEncKey = secParams.prf(serverEncKey, SslUtil.SERVER_WRITE_KEY_LABEL, seed, suite.getExportKeyLength());
            kBlock = secParams.prf(ByteConstants.EMPTY, SslUtil.IV_BLOCK_LABEL, seed, 2 * suite.getBlockSize());
            keyBlock = new DataBuffer(kBlock);
        }
        byte[] clientIV = keyBlock.readBytes(suite.getBlockSize());
        byte[] serverIV = keyBlock.readBytes(suite.getBlockSize());
        traceEntry("Client Encryption Key", clientEncKey);
        traceEntry("Server Encryption Key", serverEncKey);
        traceEntry("Client IV", clientIV);
        traceEntry("server IV", serverIV);
        secParams.setMacKeys(clientMacKey, serverMacKey);
        secParams.setClientCipherKeys(clientEncKey, clientIV);
        secParams.setServerCipherKeys(serverEncKey, serverIV);
    }

    /**
     * Collects a result code and message for the peer certificate, with validity period, chain
     * trust, and on the client the host name, each overwriting any earlier failure; the last
     * failure found is the one reported. checkCertificate then decides, and a rejection sends a
     * fatal certificate_unknown (46) alert and throws.
     */
    private boolean verifyPeerCertificate(X509Cert certificate) throws Exception {
        CertChainBuilder cbb = new CertChainBuilder();
        int result = 0;
        String resultString = "OK";
        if (certificate.checkValidity() != 0) {
            resultString = "A required certificate is not within its validity period.";
            result = -2146762495;
        }
        try {
            int certVerifyResult = cbb.verifyChain(certificate);
            if (certVerifyResult != 0) {
                result = -2146762487;
                resultString = "A certification chain processed correctly but terminated in a root certificate not trusted by the trust provider.";
            }
        }
        catch (Exception verifyException) {
            sendAlert(ERROR_CERTIFICATE_VALIDATION, "Error verifying certificate chain: " + verifyException);
            result = ERROR_CERTIFICATE_CHAIN;
            resultString = "Error verifying certificate chain: " + verifyException;
        }
        if (client && !SslUtil.matchesHost(certificate.getSubjectName(), hostName)) {
            result = 275;
            resultString = "Server name does not match server certificate";
        }
        String certificateOwner = client ? "Server" : "Client";
        String errorMsg = null;
        if (result != 0) {
            errorMsg = "Error verifying " + certificateOwner + " certificate: " + ByteUtils.formatHex(result, 4, true) + " " + resultString;
            logDebug(errorMsg);
            sendAlert(ERROR_CERTIFICATE_VALIDATION, errorMsg);
        }
        boolean acceptCert = checkCertificate(certificate.toByteArray(), certificate, result, resultString);
        if (!acceptCert) {
            sendAlertRecord(2, 46);
            logDebug(certificateOwner + " certificate validation failed. Aborting connection...");
            throw new SslException(ERROR_CERTIFICATE_VALIDATION, certificateOwner + " certificate validation failed. Connection aborted.");
        }
        return acceptCert;
    }

    private void appendRecordMac(byte[] clearText, DataBuffer outputBuffer, long sequenceNumber, byte recordType) throws CryptoException {
        byte[] mac = computeRecordMacOf(currentParams.writeState, clearText, 0, clearText.length, sequenceNumber, recordType);
        outputBuffer.write(mac);
    }

    /**
     * The MAC format follows the current parameters' protocol: TLS or SSL 3.0.
     */
    private byte[] computeRecordMacOf(CipherState macParams, byte[] clearText, int offset, int length, long sequenceNumber, byte recordType) throws CryptoException {
        if (currentParams.isTls()) {
            return computeTlsRecordMac(macParams, clearText, offset, length, sequenceNumber, recordType);
        }
        return computeSslv3RecordMac(macParams, clearText, offset, length, sequenceNumber, recordType);
    }

    /**
     * MACs sequence number (8 bytes), type (1), version (2), length (2) and the data, hence 13 +
     * length bytes of input; the suite applies the keyed MAC.
     */
    private byte[] computeTlsRecordMac(CipherState macParams, byte[] clearText, int offset, int length, long sequenceNumber, byte recordType) throws CryptoException {
        DataBuffer macBuffer = new DataBuffer(13 + length);
        macBuffer.writeLong(sequenceNumber);
        macBuffer.append(recordType);
        macBuffer.append(currentParams.version);
        macBuffer.writeShort(length);
        macBuffer.write(clearText, offset, length);
        return macParams.suite.computeMac(macBuffer.toByteArray());
    }

    /**
     * Hashes MAC secret, pad1, sequence number, type, length and data, then hashes MAC secret,
     * pad2 and that inner digest; unlike TLS, the version is not part of the input.
     */
    private byte[] computeSslv3RecordMac(CipherState macParams, byte[] clearText, int offset, int length, long sequenceNumber, byte recordType) throws CryptoException {
        CipherSuite cipher = macParams.suite;
        byte[] macSecret = cipher.getMacSecret();
        byte[] pad1 = cipher.getPad1();
        DataBuffer macBuffer = new DataBuffer(macSecret.length + 8 + 1 + 2 + length + pad1.length);
        macBuffer.write(macSecret);
        macBuffer.write(pad1);
        macBuffer.writeLong(sequenceNumber);
        macBuffer.append(recordType);
        macBuffer.writeShort(length);
        macBuffer.write(clearText, offset, length);
        String hashName = cipher.getHashName();
        byte[] digest = hmacDigest(hashName, macBuffer.toByteArray());
        return hmacDigest(hashName, SslUtil.concat3(macSecret, cipher.getPad2(), digest));
    }

    /**
     * A plain digest of the data under the named algorithm, with no key of its own; the caller
     * puts the secret into the data.
     */
    private static byte[] hmacDigest(String algorithm, byte[] data) throws CryptoException {
        return Digest.getInstance(algorithm).digest(data);
    }

    /**
     * Hashes client random, server random and the parameters, with combined MD5 and SHA1 for
     * RSA-signed suites and SHA1 otherwise, then reads the signature that follows in the record. A
     * failed check sends a warning-level (1) handshake_failure (40) alert and then throws.
     */
    private void verifyKeyExchangeSignature(byte[] params, DataBuffer record) throws Exception {
        byte[] hash = SslUtil.concat3(pendingParams.clientRandom, pendingParams.serverRandom, params);
        Digest hashEngine = null;
        if (pendingParams.readState.suite.isRsaSigned()) {
            hashEngine = CryptoUtil.getDigest("MD5SHA1");
        } else {
            hashEngine = CryptoUtil.getDigest("SHA1");
        }
        byte[] md5sha1 = hashEngine.digest(hash);
        int signatureLength = record.readShort();
        byte[] signature = record.readBytes(signatureLength);
        if (!pendingParams.verify(md5sha1, signature)) {
            sendAlertRecord(1, 40);
            throw new SslException(276, "Failed to verify key exchange signature");
        }
    }

    /**
     * Mirror of verifyKeyExchangeSignature: the same digest choice over the same bytes, signed
     * with this side's key.
     */
    private byte[] computeServerKeySignature(byte[] params) throws Exception {
        byte[] hash = SslUtil.concat3(pendingParams.clientRandom, pendingParams.serverRandom, params);
        byte[] md5sha1 = null;
        if (pendingParams.readState.suite.isRsaSigned()) {
            md5sha1 = CryptoUtil.getDigest("MD5SHA1").digest(hash);
        } else {
            md5sha1 = CryptoUtil.getDigest("SHA1").digest(hash);
        }
        md5sha1 = pendingParams.sign(md5sha1);
        return md5sha1;
    }

    private byte[] newRandomBytes32() {
        return CryptoUtil.randomBytes(32);
    }

    /**
     * Overwrites the array in place with zeros.
     */
    private void wipe(byte[] b) {
        for (int i = 0; i < b.length; i = i + 1) {
            b[i] = 0;
        }
    }

    private void notifySessionCallback(SslSession newSession) {
        if (this.sessionCallback != null) {
            this.sessionCallback.store(newSession);
        }
    }

    private SslSession lookupSession(byte[] sessionId) {
        if (this.sessionCallback != null) {
            return this.sessionCallback.lookup(sessionId);
        }
        return null;
    }

    /**
     * Prefers TLS 1.0 (769) over SSL 3.0 (768) and fails when neither is enabled.
     */
    private short chooseProtocolVersion() {
        if (isTls1Enabled()) {
            return 769;
        }
        if (isSsl3Enabled()) {
            return 768;
        }
        throw new SslException(ERROR_UNSUPPORTED, "No supported protocol versions enabled");
    }

    /**
     * Lowers the client's version to the best version this side supports. Example: 771 is capped
     * at 769, which becomes 768 if TLS is disabled, and then fails with a fatal handshake_failure
     * if SSL 3.0 is disabled too.
     */
    private short negotiateVersion(short clientVersion) throws Exception {
        short version = clientVersion;
        if (version < 768) {
            throw new SslException(ERROR_UNSUPPORTED, "SSL 2.0 not supported");
        }
        if (version > 769) {
            version = 769;
        }
        if (version > 768 && !isTls1Enabled()) {
            version = 768;
        }
        if (version == 768 && !isSsl3Enabled()) {
            sendAlertRecord(2, 40);
            throw new SslException(276, "Client wants SSL3 protocol and it's disabled, or both SSL3 and TLS1 are disabled");
        }
        return version;
    }

    static boolean isNonEmpty(String s) {
        if (s == null || s.length() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Callback object for CertificateVerifier: verifyChain runs a verification and returns the
     * last error reported to setLastResult, and listTrustedCerts enumerates the root store and
     * collects the DER-encoded subject names that storeCertName receives.
     */
    static class CertChainBuilder implements CertificateVerifierCallback {
        private int lastResult = 0;
        private Hashtable certTable;
        private Hashtable oidAliases;
        public static final int DN_TYPE_PRINTABLE = 22;
        public static final String OID_COMMON_NAME = "2.5.4.3";
        public static final String OID_SERIAL_NUMBER = "2.5.4.5";
        public static final String OID_COUNTRY = "2.5.4.6";
        public static final String OID_LOCALITY = "2.5.4.7";
        public static final String OID_STATE = "2.5.4.8";
        public static final String OID_STREET = "2.5.4.9";
        public static final String OID_ORGANIZATION = "2.5.4.10";
        public static final String OID_ORG_UNIT = "2.5.4.11";
        public static final String OID_TITLE = "2.5.4.12";
        public static final String OID_POSTAL_CODE = "2.5.4.17";
        public static final String OID_USER_ID = "0.9.2342.19200300.100.1.1";
        public static final String OID_DOMAIN_COMPONENT = "0.9.2342.19200300.100.1.3";
        public static final String OID_EMAIL = "1.2.840.113549.1.9.1";
        public static final String OID_DC_ALT = "0.9.2342.19200300.100.1.2.25";
        public static final String OID_UNSTRUCTURED_NAME = "1.2.840.113549.1.9.2";
        public static final String OID_CHALLENGE_PASSWORD = "1.2.840.113549.1.9.8";

        /**
         * Returns whatever error setLastResult last recorded, or 0 if no result was reported to
         * this builder.
         */
        public int verifyChain(X509Cert certificate) {
            CertificateVerifier authenticator = new CertificateVerifier(this, this);
            authenticator.setCertificate(certificate);
            authenticator.verify();
            return this.lastResult;
        }

        /**
         * initOidTable must run before enumeration, because storeCertName encodes names through
         * the alias table. Names are keyed by owner string, so duplicates collapse to one entry,
         * and the order of the returned names follows the Hashtable's enumeration.
         */
        public Vector listTrustedCerts() {
            this.initOidTable();
            CertificateVerifier authenticator = new CertificateVerifier(this, this);
            authenticator.setStoreName(ByteUtils.toStoreName("Root"));
            authenticator.setMode(1);
            this.certTable = new Hashtable();
            authenticator.enumerateCertificates();
            authenticator.close();
            authenticator.setStoreName(ByteUtils.toStoreName("Root"));
            authenticator.setMode(0);
            Vector trustedCerts = new Vector();
            KeyIterator keyEnum = TableUtil.keys(this.certTable);
            while (keyEnum.hasNext()) {
                trustedCerts.add(TableUtil.get(this.certTable, keyEnum.next()));
            }
            return trustedCerts;
        }

        public void setLastResult(byte[] rootCertificate, String rootName, String issuerName, String userName, int error, int result) {
            this.lastResult = error;
        }

        /**
         * The first certificate seen for an owner name is kept; later ones with the same name are
         * ignored.
         */
        public void storeCertName(byte[] encoded, String owner, String ownerAlias, String issuer, boolean primaryCert) {
            if (!this.certTable.containsKey(owner)) {
                TableUtil.put(this.certTable, owner, this.encodeDn(owner));
            }
        }

        public void notifyIssue(int issueIndex, String issueMessage) {
        }

        public void noteAttribute(String keyPointer, int keyPointerType, String name, int state) {
        }

        public void noteName(String name) {
        }

        /**
         * Parses a string such as CN=a, O="X, Y" into DER. Attribute names drop spaces and end at
         * '='; values end at an unquoted comma or the end of the string, and quotes allow commas
         * in values. Each name and value pair becomes one attribute inside its own SET, added to
         * an outer SEQUENCE (tag 48). The example gives two entries: CN with "a" and O with "X,
         * Y".
         */
        private byte[] encodeDn(String dn) {
            DerEncoder SEQ = new DerEncoder();
            StringBuffer name = new StringBuffer();
            StringBuffer value = new StringBuffer();
            boolean inName = true;
            boolean inQuotes = false;
            boolean commit = false;
            for (int i = 0; i < dn.length(); i = i + 1) {
                char currentChar = dn.charAt(i);
                if (inName) {
                    if (currentChar == '=') {
                        inName = false;
                        continue;
                    }
                    if (currentChar != ' ') {
                        name.append(currentChar);
                    }
                    continue;
                }
                if (inQuotes) {
                    if (currentChar == '\"') {
                        inQuotes = false;
                    } else {
                        value.append(currentChar);
                    }
                } else if (currentChar == '\"') {
                    inQuotes = true;
                } else if (currentChar == ',') {
                    inName = true;
                    commit = true;
                } else {
                    value.append(currentChar);
                }
                // The last character commits the final pair, which has no comma after it.
                if (i == dn.length() - 1) {
                    commit = true;
                }
                if (commit) {
                    DerEncoder attr = this.newAttribute(name.toString(), value.toString());
                    DerEncoder rdn = this.wrapSequence(attr);
                    SEQ.addChild(rdn.getEncoded(), rdn.getTag(), rdn.getLength(), rdn.getFlags());
                    value.setLength(0);
                    name.setLength(0);
                    commit = false;
                }
            }
            SEQ.setTag(48);
            return SEQ.getEncoded();
        }

        /**
         * Wraps one attribute in a DER SET (tag 49), so each relative name holds exactly one
         * attribute.
         */
        private DerEncoder wrapSequence(DerEncoder sTag) {
            DerEncoder SEQ = new DerEncoder();
            SEQ.setTag(49);
            SEQ.addChild(sTag.getEncoded(), sTag.getTag(), sTag.getLength(), sTag.getFlags());
            return SEQ;
        }

        /**
         * Writes the attribute as an OID (tag 6) followed by the value, encoded with the string
         * type chosen by attributeType, and turns the pair into a sequence.
         */
        private DerEncoder newAttribute(String type, String value) {
            DerEncoder sTag = new DerEncoder();
            String actualOid = this.mapAttributeOid(type);
            sTag.addString(actualOid, 6);
            sTag.addBytes(ByteUtils.getBytes(value), this.attributeType(actualOid));
            sTag.toSequence();
            return sTag;
        }

        /**
         * Short names such as CN are mapped to their OIDs; any other name is used as it stands, so
         * a dotted OID string passes through unchanged.
         */
        private String mapAttributeOid(String nameString) {
            String oid = (String)TableUtil.get(this.oidAliases, nameString);
            if (oid == null) {
                oid = nameString;
            }
            return oid;
        }

        /**
         * Returns the ASN.1 string tag for a value: 19 (PrintableString) for country, serial
         * number and challenge password, 22 (IA5String) for e-mail, domain component and
         * unstructured name, and 12 (UTF8String) for everything else.
         */
        private int attributeType(String oid) {
            if (oid.equals("2.5.4.6") || oid.equals("2.5.4.5") || oid.equals("1.2.840.113549.1.9.8")) {
                return 19;
            }
            if (oid.equals("1.2.840.113549.1.9.1") || oid.equals("0.9.2342.19200300.100.1.2.25") || oid.equals("0.9.2342.19200300.100.1.3") || oid.equals("1.2.840.113549.1.9.2")) {
                return 22;
            }
            return 12;
        }

        /**
         * Builds the short-name table that mapAttributeOid reads; the lookups are case-sensitive,
         * so "cn" is not mapped and passes through unchanged.
         */
        private void initOidTable() {
            this.oidAliases = new Hashtable();
            TableUtil.put(this.oidAliases, "E", OID_EMAIL);
            TableUtil.put(this.oidAliases, "DC", OID_DC_ALT);
            TableUtil.put(this.oidAliases, "CN", OID_COMMON_NAME);
            TableUtil.put(this.oidAliases, "C", OID_COUNTRY);
            TableUtil.put(this.oidAliases, "L", OID_LOCALITY);
            TableUtil.put(this.oidAliases, "S", OID_STATE);
            TableUtil.put(this.oidAliases, "STREET", OID_STREET);
            TableUtil.put(this.oidAliases, "O", OID_ORGANIZATION);
            TableUtil.put(this.oidAliases, "OU", OID_ORG_UNIT);
            TableUtil.put(this.oidAliases, "T", OID_TITLE);
            TableUtil.put(this.oidAliases, "PostalCode", OID_POSTAL_CODE);
            TableUtil.put(this.oidAliases, "SERIALNUMBER", OID_SERIAL_NUMBER);
            TableUtil.put(this.oidAliases, "UNSTRUCTUREDNAME", OID_UNSTRUCTURED_NAME);
            TableUtil.put(this.oidAliases, "UNSTRUCTUREDADDRESS", OID_UNSTRUCTURED_NAME);
        }
    }

}
