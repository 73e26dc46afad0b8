package com.prilavia.emx;

import java.nio.ByteBuffer;

/**
 * An interface representing a network link end-point used for reading/writing data to/from a remote peer.
 * 
 */
public interface IEmxNwLnkPeerEndpoint extends IEmxNwLnkEndpoint {

    /**
     * Attempts to read a sequence of bytes from this link end-point into the given buffer, starting at the given buffer's position. 
     *
     * @param btb
     *            buffer in which bytes of data are to be stored
     * @param waitCond
     *            the wait condition
     * @return the result of the read operation
     * @throws EEmxInvalidStateException
     *             if this endpoint is not open
     * @throws EEmxNwLnkClosedGracefullyException
     *             if communication channels has been closed gracefully
     * @throws EEmxNwLnkOpFailedException
     *             if the I/O operation failed.
     *             
     * @see IEmxNwLnkEndpoint#configureBlocking
     */
    public int read(final ByteBuffer btb, EmxNwLnkOpWaitCond waitCond)
        throws EEmxInvalidStateException, EEmxNwLnkClosedGracefullyException, EEmxNwLnkOpFailedException;

    /**
     * Attempts to read a sequence of bytes from this link end-point into the given buffer, starting at the given buffer's position. 
     *
     * @param btb
     *            buffer in which bytes of data are to be stored
     * @return the result of the read operation
     * @throws EEmxInvalidStateException
     *             if this endpoint is not open
     * @throws EEmxNwLnkOpFailedException
     *             if the I/O operation failed.
     *             
     * @see #read(ByteBuffer btb, EmxNwLnkOpWaitCond waitCond)
     */
    public int read(final ByteBuffer btb)
        throws EEmxInvalidStateException, EEmxNwLnkOpFailedException;

    /**
     * Obtains the read notification event for this link end-point.
     *
     * @return this link's read-ready notification event.
     */
    public IEmxNwReadReadyEvent getReadReadyEvent();

    
    /**
     * Attempts to write a sequence of bytes from the given array of buffers into this end-point from their respective buffer position. 
     *
     * @param btbs The array of buffers from which bytes of data are to be retrieved.
     * @param ntb The number of buffers in the array to write.
     * @param waitCond The wait condition.
     * @return the result of the write operation
     * @throws EEmxInvalidStateException
     *             if this endpoint is not open
     * @throws EEmxNwLnkOpFailedException
     *             if the I/O operation failed.
     *             
     * @see IEmxNwLnkEndpoint#configureBlocking
     */
    public long write(final ByteBuffer[] btbs, int ntb, EmxNwLnkOpWaitCond waitCond)
        throws EEmxInvalidStateException, EEmxNwLnkOpFailedException;

    /**
     * Attempts to write a sequence of bytes from the given array of buffers into this end-point from their respective buffer position. 
     *
     * @param btbs
     *            buffers from which bytes of data are to be retrieved
     * @param ntb
     *            The number of buffers in the array to write.
     * @return the result of the write operation
     * @throws EEmxInvalidStateException
     *             if this endpoint is not open
     * @throws EEmxNwLnkOpFailedException
     *             if the I/O operation failed.
     *             
     * @see #write(ByteBuffer[] btbs, int ntb, EmxNwLnkOpWaitCond waitCond)
     */
    public long write(final ByteBuffer[] btbs, int ntb)
        throws EEmxInvalidStateException, EEmxNwLnkOpFailedException;

    /**
     * Obtains the write notification event for this link end-point.
     *
     * @return this link's write-ready notification event.
     */
    public IEmxNwWriteReadyEvent getWriteReadyEvent();

    /**
     * Closes this link end-point.
     *
     * @throws EEmxInvalidStateException
     *             if this endpoint is not open
     * @throws EEmxNwLnkOpFailedException
     *             if the I/O operation failed.
     */
    public void close()
        throws EEmxInvalidStateException, EEmxNwLnkOpFailedException;

}
