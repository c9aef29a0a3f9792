/*
 * Holds one T_SYNCDATA block, identified by its ticket and position, together with its size,
 * checksum and sync timestamp.
 */
package sync;

public final class SyncData {
    public String ticket;
    public int position;
    public String dataBlock;
    public int blockSize;
    public String dataChksum;
    public String syncTimestamp;

    @Override
    public String toString() {
      return new StringBuilder("SyncData{ticket='").append(this.ticket).append('\'').append(", position=").append(this.position).append(", dataBlock='").append(this.dataBlock).append('\'').append(", blockSize=").append(this.blockSize).append(", dataChksum='").append(this.dataChksum).append('\'').append(", syncTimestamp='").append(this.syncTimestamp).append('\'').append('}').toString();
    }
}
