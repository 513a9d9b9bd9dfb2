/*
 * Parses a .sce scene resource into tile layers, a cell attribute grid, a string table and placed
 * sprites. The constructor reads the whole file into a byte buffer, readHeader walks it once in a
 * fixed order, and the buffer is then dropped, so the getters work only on the parsed arrays. Flag
 * bits 0x01 to 0x08 each add a tile layer, 0x20 adds attributes and 0x10 adds sprites, which all
 * share one SpriteAnimation built from their distinct type ids. release drops everything and
 * releases that animation.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SceneLoader {

    private int pos;
    private InputStream stream;
    private int size;
    private byte[] data;
    private short flags;
    /**
     * Tile ids per layer, indexed [layer][x][y].
     */
    private short[][][] tiles;
    private int[] cellCounts;
    private int[] offsets;
    private byte[][] attrs;
    private SpriteAnimation tilesetRef;
    private String[] spriteNames;
    public int width;
    public int height;
    public int cellWidth;
    public int cellHeight;
    public short extraFlag;
    public int layerCount;
    public int maxOffset;
    public int stringCount;
    public String[] strings;
    public int[] widths;
    public int[] heights;
    /**
     * Index of the last sprite whose type id is 0, or -1 if there is none.
     */
    public int startIndex=-1;
    public int spriteCount;
    public Sprite[] sprites;
    public int entryCount;

    public SceneLoader(String filename) {
        try{
            this.stream=this.getClass().getResourceAsStream(filename+".sce");
            // The stream is read once just to count bytes and then reopened, so the buffer is
            // sized to the exact resource length.
            size=0;
            while(stream.read()!=-1) size++;
            stream.close();
            stream=this.getClass().getResourceAsStream(filename+".sce");
            data=new byte[size];
            new DataInputStream(stream).readFully(data,0,size);
            stream.close();
        }
        catch(IOException ex){
            System.out.println(filename+".sce not exist!");
            return;
        }
        pos=0;
        readHeader();
        data=null;
    }

    private byte readByte() {
        return data[pos++];
    }

    private short readShort() {
        // Little-endian 16-bit read that advances pos by two.
        return (short) ((data[pos++]+256&0xff)+((data[pos++]+256&0xff)<<8));
    }

    private int readInt() {
        return (data[pos++]+256&0xff)
                +((data[pos++]+256&0xff)<<8)
                +((data[pos++]+256&0xff)<<16)
                +((data[pos++]+256&0xff)<<24);
    }

    // fixed 32-byte, zero-terminated string field
    private String readString(){
        byte[] dest=new byte[32];
        int i;
        for(i=0; i<32; i++){
            dest[i]=this.readByte();
            if(dest[i]==0) {
                // Skipping the remaining 31-i bytes keeps every string field exactly 32 bytes
                // long: a terminator at i=5 skips 26 more after the 6 already read, and with no
                // terminator all 32 bytes become text.
                pos+=31-i;
                break;
            }
        }
        return new String(dest, 0, i);
    }

    private void readHeader() {
        width=this.readInt();
        height=this.readInt();
        cellWidth=this.readByte();
        cellHeight=this.readByte();
        // Pixel sizes become cell counts, e.g. 352 pixels with 16-pixel cells gives 22.
        width/=cellWidth;
        height/=cellHeight;
        flags=this.readShort();
        this.layerCount=0;
        // One layer per set bit among the low four, e.g. flags 0x0B give three layers.
        if((this.flags&0x01)==0x01) this.layerCount++;
        if((this.flags&0x02)==0x02) this.layerCount++;
        if((this.flags&0x04)==0x04) this.layerCount++;
        if((this.flags&0x08)==0x08) this.layerCount++;
        this.stringCount=this.readInt();
        this.strings=new String[this.stringCount];
        for(int i=0; i<this.stringCount; i++){
            strings[i]=this.readString();
        }
        extraFlag=this.readShort();
        if((this.flags&0x0f)!=0){
            this.tiles=new short[this.layerCount][][];
            this.cellCounts=new int[this.layerCount];
            this.offsets=new int[this.layerCount];
            this.widths=new int[this.layerCount];
            this.heights=new int[this.layerCount];
            for(int k=0; k<this.layerCount; k++){
                this.widths[k]=this.readInt();
                this.heights[k]=this.readInt();
                this.tiles[k]=new short[this.widths[k]][this.heights[k]];
                // The file stores each layer row by row, while the array is indexed column first.
                for(int j=0; j<this.heights[k]; j++){
                    for(int i=0; i<this.widths[k]; i++){
                        tiles[k][i][j]=this.readShort();
                    }
                }
            }
        }
        if((this.flags&0x20)==0x20){
            /*attributes*/
            this.attrs=new byte[width][height];
            for(int j=0; j<height; j++){
                for(int i=0; i<width; i++){
                    attrs[i][j]=this.readByte();
                }
            }
        }
        // Sprites come last in the file, after strings, layers and attributes.
        if((this.flags&0x10)==0x10) this.readSprites();
    }

    public void release(){
        this.strings=null;
        this.tiles=null;
        this.widths=null;
        this.heights=null;
        this.cellCounts=null;
        this.offsets=null;
        this.attrs=null;
        this.spriteNames=null;
        this.sprites=null;
        if(this.tilesetRef!=null){
            tilesetRef.release();
            tilesetRef=null;
        }
    }

    public short getTile(int layer, int tx, int ty){
        if(tiles==null) return -1;
        // Returns -1 when the scene has no layers or the cell lies beyond the layer's width or
        // height.
        if(tx<widths[layer] && ty<heights[layer]){
            return tiles[layer][tx][ty];
        }
        return -1;
    }

    public byte getAttr(int tx, int ty){
        // Returns 0 when there is no attribute grid and 1 for cells past the scene's right or
        // bottom edge.
        if(attrs==null) return 0;
        if(tx<width && ty<height){
            return this.attrs[tx][ty];
        }
        return 1;
    }
    
    private void readSprites(){
        int i, k, propCount, attr;
        short id;
        i=k=propCount=0;
        int sprCount=readInt();
        this.sprites=new Sprite[sprCount];
        this.spriteNames=new String[sprCount];
        int typeCount=0;
        short[] types=new short[sprCount];
        maxOffset=0;
        this.spriteCount=0;
        // Each record is a short type id, int x and y, a state byte, 3 skipped bytes, a 32-byte
        // name, and a property count followed by the properties.
        while(k<sprCount){
            id=readShort();
            // collect the distinct sprite types
            if(typeCount==0){
                types[typeCount]=id;
                typeCount++;
            }
            else{
                for(i=0; i<typeCount; i++){
                    if(id==types[i]) break;
                }
                if(i==typeCount){
                    types[typeCount]=id;
                    typeCount++;
                }
            }
            sprites[spriteCount]=new Sprite(id);
            sprites[spriteCount].x=readInt();
            sprites[spriteCount].y=readInt();
            sprites[spriteCount].state=readByte();
            pos+=3;
            spriteNames[spriteCount]=readString();
            propCount=readInt();
            for(i=0;i<propCount; i++){
                // Each property is a value-type short, a key short, then the value; the four known
                // keys are read as ints.
                attr=readShort();
                switch(readShort()){
                    case -17497:
                        sprites[spriteCount].cycle=readInt();
                        break;
                    case -5749:
                        sprites[spriteCount].looping=readInt();
                        break;
                    case 13195:
                        sprites[spriteCount].stepCount=readInt();
                        break;
                    case 26659:
                        sprites[spriteCount].frameDelay=readInt();
                        break;
                    default:
                    // skip an unknown property by its value type
                    switch(attr){
                        case 0:
                            pos++;
                            break;
                        case 1:
                            pos+=2;
                            break;
                        case 2:
                            pos+=4;
                            break;
                        case 3:
                            pos+=32;
                            break;
                    }
                }
            }
            // maxOffset ends as the largest frameDelay plus one, e.g. delays 0, 3 and 5 give 6.
            if(sprites[spriteCount].frameDelay>maxOffset) maxOffset=sprites[spriteCount].frameDelay;
            if(id==0){
                this.startIndex=spriteCount;
                sprites[spriteCount].flip=true;
                sprites[spriteCount].state=-1;
            }
            // Sets the action key to 0, which attach passes to findAction.
            sprites[spriteCount].key=0;
            spriteCount++;
            k++;
        }
        maxOffset++;
        // The animation is built only after all records are read, so it holds every distinct type
        // id before any sprite attaches to it.
        this.tilesetRef=new SpriteAnimation(typeCount, types);
        for(k=0; k<spriteCount; k++){
            sprites[k].attach(tilesetRef);
        }
    }

    public void setAttr(int tx, int ty, int value){
        // Writes are ignored without an attribute grid or past the scene's right or bottom edge;
        // the value is stored as a byte.
        if(attrs==null) return;
        if(tx<width && ty<height){
            attrs[tx][ty]=(byte)value;
        }
    }

}
