package elvivio.macfiles;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.RandomAccessFile;

import elvivio.utils.Meterable;
import elvivio.utils.ToArrayConverters;

/**
 * Writes a MacBinary stream: a 128-byte header, then each fork padded with nulls to a multiple of
 * 128 bytes.
 */
public class MacBinaryTransferrer extends Transferrer {

    /**
     * Seconds between 1904 and 1970, added to Unix seconds to give Mac-epoch seconds.
     */
    static private int kTimeOffset = 2082844800;

    /**
     * null padding for data fork
     */
    byte pad[] = new byte[128];

    String type;
    String creator;

    public MacBinaryTransferrer(Meterable meter) {
        super(meter);
    }

    public void header(DataOutput dst,
                       String name, String type, String creator,
                       String finder_comment, long time, long rsrc_len, int flags) throws IOException {
        // Bytes not set below stay zero, so unused name, type and creator space is null-filled.
        byte header[] = new byte[128];

        try {
            header[0] = (byte)0x0;
            // Name length must fit one byte and the name must end before offset 65, so at most 63
            // bytes are kept.
            byte name_bytes[] = name.getBytes();
            header[1] = (byte)Math.min(name_bytes.length, 63);
            System.arraycopy(name_bytes, 0, header, 2, header[1]);
            System.arraycopy(type.getBytes(), 0, header, 65, type.length());
            System.arraycopy(creator.getBytes(), 0, header, 69, creator.length());
            // These lengths are whatever the previous transfer left; cleanup rewrites them once
            // the forks are done.
            byte dst_len[] = ToArrayConverters.int_to_byte_array(this.data_len);
            System.arraycopy(dst_len, 0, header, 83, dst_len.length);
            byte src_len[] = ToArrayConverters.int_to_byte_array(this.rsrc_len);
            System.arraycopy(src_len, 0, header, 87, src_len.length);
            // seconds since 1904, the Mac epoch
            byte tmp[] = ToArrayConverters.int_to_byte_array((int)(System.currentTimeMillis() / 1000L + kTimeOffset));
            // creation and last modified date
            System.arraycopy(tmp, 0, header, 91, 4);
            System.arraycopy(tmp, 0, header, 95, 4);

            dst.write(header);
        } catch (IOException io) {
            meter.error(io);
            throw io;
        }
    }

    /**
    *
    * pad the length out to a 128 byte multiple
    * with nulls
    *
    */
    public void transfer(DataInput src, DataOutput dst, int size) throws IOException, InterruptedException {
        super.transfer(src, dst, size);
        try {
            if (interrupted) throw new InterruptedException("MacBinaryTransferrer interrupted flagged");

            // Example: size 300 gives 300 % 128 = 44, so 84 pad bytes; size 256 gives 128, meaning
            // no padding.
            int next = 128 - (size % 128);
            // already 128?
            if (next != 128 && !interrupted) {
                dst.write(pad, 0, next);
            }
            // done
        } catch (IOException io) {
            meter.error(io);
            throw io;
        }
    }

    /**
    *
    * update the resource and data fork lengths in the header
    * we assume the destination is a RandomAccessFile
    *
    */
    public void cleanup(DataOutput dst) throws IOException {
        // Throws ClassCastException unless dst is a RandomAccessFile; the file must still be open.
        RandomAccessFile raf = (RandomAccessFile)dst;
        byte tmp[];
        // Offsets 83 and 87 hold the data and resource fork lengths, written back to back as
        // big-endian ints.
        raf.seek(83);
        tmp = ToArrayConverters.int_to_byte_array(this.data_len);
        raf.write(tmp, 0, tmp.length);
        tmp = ToArrayConverters.int_to_byte_array(this.rsrc_len);
        raf.write(tmp, 0, tmp.length);
    }

}
