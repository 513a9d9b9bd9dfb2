/*
 * Loads an Image from a packed .rsp resource. An 8-byte header gives a version tag and the payload
 * length, and the payload is read after a 16-byte gap. Every eighth payload byte is then
 * unscrambled, and the gap is filled with a fixed header before decoding. State lives in data, pos
 * and length, which loadImage sets afresh on each call.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class RspImageLoader {

    private int pos;
    InputStream stream;
    int length;
    private byte[] data;
    private byte[] pngHeader={(byte)0x89,(byte)0x50,(byte)0x4e,(byte)0x47,
        (byte)0x0D,(byte)0x0A,(byte)0x1A,(byte)0x0A,(byte)0x00,(byte)0x00,
        (byte)0x00,(byte)0x0D,(byte)0x49,(byte)0x48,(byte)0x44,(byte)0x52};
    
    public RspImageLoader() {
        pos=0;
    }

    /**
     * Reads four bytes at pos as a little-endian int and advances pos by four; adding 256 then
     * masking turns each signed byte into 0 to 255.
     */
    private int readInt(){
        return ((data[pos++]+256)&0xff)
                +(((data[pos++]+256)&0xff)<<8)
                +(((data[pos++]+256)&0xff)<<16)
                +(((data[pos++]+256)&0xff)<<24);
    }

    public void reset() {
        pos = 0;
        data = null;
        length=0;
    }

    public Image loadImage(String filename){
        // Any extension is cut, so name.png and name both open name.rsp.
        int i=filename.indexOf(".");
        if(i>-1){
            filename=filename.substring(0,i);
        }
        try{
            stream=this.getClass().getResourceAsStream(filename+".rsp");
            if(stream==null) return null;
            data=new byte[8];
            new DataInputStream(stream).readFully(data, 0, data.length);
            pos=0;
            // packer version tag "1.20"
            if(readInt()!=0x30322E31){
                System.out.println("RSPacker version error.Please update your RSPacker.exe to version 1.20."); return null;
            }
            // Payload length plus the 16 header bytes rebuilt below; the payload lands at offset
            // 16.
            length=readInt()+16;
            data=null;
            data=new byte[length];
            new DataInputStream(stream).readFully(data, 16, length - 16);
            pos=0;
            stream.close();
        } catch (IOException ex) {
            System.out.println("Resource() error:"+ex);
        }
        // undo the packer's byte scrambling, then restore the PNG signature and IHDR header
        for(i=16;i<length;i+=8){
            data[i]=(byte)(~(data[i]-170));
        }
        for(i=0;i<16;i++){
            data[i]=pngHeader[i];
        }
        return Image.createImage(data, 0, length);
    }
}
