package com.beltavia.tm.model;

import java.io.Serializable;

/**
 * This Class is intended to be a transport class for data-chunking. Most used
 * in client/server echanges. The chunk is a simple wrapper for byte-data
 * together with an offset value and a flag to indicate whether there is more
 * data to be retrieved.
 * 
 * 
 * 
 */
public final class Chunk implements Serializable {

    /**
     * Fixed so that client and server builds can deserialize each other's chunks; changing it
     * breaks every exchange with an older peer.
     */
    private static final long serialVersionUID = -8207512820173985291L;

    /**
     * offset information for chunk. ;
     */
    public long offset;


    /**
     * data of the chunk. ;
     */
    public byte[] data;

    /**
     * flag to signal if there is more data available;
     */
    public boolean haveMoreData;

}
