package com.cydatro.hmi;

/**
 * Implementation of an empty ByteMarshallable.
 *
 */
public class EmptyByteMarshallable implements
        IByteMarshallable {

    /** {@inheritDoc} */
    @Override
    public void marshal(
            final DataBuffer buffer) throws MarshallingException {
        // Nothing to do
    }

    /** {@inheritDoc} */
    @Override
    public void unmarshal(
            final IDataBuffer buffer) throws MarshallingException {
        // Nothing to do
    }
}
