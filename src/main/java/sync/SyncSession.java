package sync;

/**
 * Holds one T_SYNCSESSION row as filled by SyncSessionDao.querySessions, including its ticket,
 * session id, source, creation time, data type and size, block count, checksum and record
 * reference.
 */
public final class SyncSession {
    public String ticket;
    public String sessionId;
    public String source;
    public String creationTimestamp;
    public int dataType;
    public int dataSize;
    public int totalBlock;
    public String dataChksum;
    public String recordReference;

    @Override
    public String toString() {
      // The completion and cancellation entries always print null, because the class has no fields
      // for them.
      return new StringBuilder("SyncSession{ticket='").append(this.ticket).append('\'')
              .append(", sessionId='").append(this.sessionId).append('\'')
              .append(", source='").append(this.source).append('\'')
              .append(", creationTimestamp='").append(this.creationTimestamp).append('\'')
              .append(", completionTimestamp='").append((String) null).append('\'')
              .append(", cancellationTimestamp='").append((String) null).append('\'')
              .append(", dataType=").append(this.dataType).append(", dataSize=").append(this.dataSize)
              .append(", totalBlock=").append(this.totalBlock).append(", dataChksum='").append(this.dataChksum).append('\'')
              .append(", recordReference='").append(this.recordReference).append('\'').append('}').toString();
    }
}
