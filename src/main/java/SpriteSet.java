/*
 * Keeps a shared, reference-counted registry of sprite animation sets and the images they draw
 * from, read from the resources "/sd" (set definitions) and "/si" (image data). load reads the
 * index once: the number of sets, image group sizes, packed source rectangles and each set's
 * header of key image indices. acquire and release change a set's reference count and the usage
 * counts of its key images and mark the registry dirty; releaseUnused later drops or reads frame
 * tables and images to match those counts. Callers step a Sprite through an animation with
 * advance, where cellX is the animation, cellY the frame and subFrame the tick within it, and draw
 * it with paint, which uses a mirrored image copy for flipped frames.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSet
{
  /**
   * Header bytes after the record's length prefix, as counted by readHeader; readFrameTable skips
   * this many.
   */
  private byte headerSize = -1;
  private boolean loaded = false;
  private short index;
  private byte refCount;
  /**
   * One reference count per variant of the set.
   */
  private byte[] variantRefs;

  private static int count;
  private static SpriteSet[] sprites;
  private static Image[] images;
  /**
   * Images per group; images are stored group after group, so a group's images have consecutive
   * indices.
   */
  private static byte[] groupSizes;
  /**
   * Per-image usage count: releaseUnused loads images above 0 and drops those at 0.
   */
  private static byte[] imageUsage;
  /**
   * Packed source rectangle: x in bits 24-31, y in 16-23, width in 8-15, height in 0-7. Example:
   * 0x0A141008 gives x 10, y 20, width 16, height 8.
   */
  private static int[] rects;
  /**
   * For each rectangle, the index of the first image of the group its block was read for.
   */
  private static byte[] rectGroups;
  private static byte[] imageGroups;
  /**
   * Indexed by element (one drawable frame): rectangle ids of its pieces and each piece's offset
   * from the draw point.
   */
  private short[][] elementIds;
  private byte[][] elementOffsetX;
  private byte[][] elementOffsetY;

  public byte[] frameFlags;
  /**
   * Per animation, the element shown at each frame and how many ticks that frame lasts.
   */
  private byte[][] frameSequence;
  private byte[][] frameDurations;
  private byte[] loopCounts;
  private byte[] triggerFlags;

  private boolean hasExtras = false;
  /**
   * Extra lists name piece indices; a piece whose bit is set in extraMasks is drawn only if it
   * appears in the first list.
   */
  private byte[][][] extraFrames;
  private byte[][] extraMasks;

  private int[] frameTags;
  /**
   * Key image indices from the header; keyRelative entries carry a fixed offset in keyOffsets, the
   * others are shifted by the variant.
   */
  private byte[] keyIndices;
  private byte[] keyOffsets;
  private boolean[] keyRelative;
  private boolean hasOffsets;
  
  private static boolean dirty = false;

  public static final void load()
  {
    try
    {
      DataInputStream in = new DataInputStream(AcenMIDlet.instance.getClass().getResourceAsStream("/sd"));

      // The leading unsigned short is the index length; this pass ignores it, and the second pass
      // below uses it to jump past the index.
      in.skipBytes(2);

      count = in.readUnsignedByte();
      sprites = new SpriteSet[count];

      for(int i = 0; i < count; i++)
      {
        // Each set's entry is one byte holding its variant count.
        sprites[i] = new SpriteSet(i, in.readByte());
      }

      int j = in.readUnsignedByte();

      groupSizes = new byte[j];

      int imageCount = 0;

      for(int i = 0; i < j; i++)
      {
        groupSizes[i] = in.readByte();
        imageCount += groupSizes[i];
      }

      images = new Image[imageCount];
      imageUsage = new byte[imageCount];
      imageGroups = new byte[imageCount];

      int n = 0;

      for(int i = 0; i < j; i++)
      {
        for(int m = 0; m < groupSizes[i]; m++)
        {
          // Example: group sizes {1, 3} give imageGroups {0, 1, 1, 1}.
          imageGroups[n++] = (byte)i;
        }
      }

      j = in.readUnsignedShort();

      rects = new int[j];
      rectGroups = new byte[j];

      byte b = 0;

      n = 0;

      // Rectangles come in one block per group, in group order, each prefixed by its count; b is
      // the running sum of group sizes, so with sizes {1, 3} block 0 rectangles get image 0 and
      // block 1 rectangles get image 1. The loop ends once all j rectangles are read.
      for(int i = 0; i < j;)
      {
        int rectCount = in.readUnsignedByte();

        for(int m = 0; m < rectCount; m++)
        {
          rectGroups[i] = b;
          rects[i++] = in.readInt();
        }

        b += groupSizes[n];
        n++;
      }

      in.close();

      in = new DataInputStream(AcenMIDlet.instance.getClass().getResourceAsStream("/sd"));
      
      in.skipBytes(in.readUnsignedShort());

      // Each set record begins with its length; readHeader returns the bytes it consumed, so
      // skipping the difference lands on the next record. A failing header is swallowed and the
      // loop goes on to the next set.
      for(int i = 0; i < count; i++)
        try { in.skipBytes(in.readUnsignedShort() - sprites[i].readHeader(in)); } catch(Exception e) {}

      in.close();
    }
    catch(Exception e) {}
  }

  public static final SpriteSet acquire(int spriteIndex, int variant)
  {
	  dirty = true;
    sprites[spriteIndex].refCount++;
   
    SpriteSet spriteSet = sprites[spriteIndex];

    // Only the pass where i equals variant does work, so a variant outside the set's range changes
    // nothing but refCount.
    for(int i = 0; i < spriteSet.variantRefs.length; i++)
      if(i == variant)
      {
        for(int j = 0; j < spriteSet.keyIndices.length; j++)
        {
          // A key in a group of more than one image is shifted by the variant, and a relative key
          // by its offset. Example: key 4 in a group of 3 with variant 2 counts image 6.
          int index = spriteSet.keyIndices[j] & 255;

          if(!spriteSet.keyRelative[j])
          {
            if(groupSizes[imageGroups[index] & 255] > 1) index += i;
          }
          else index += spriteSet.keyOffsets[j];

          imageUsage[index]++;
        }

        spriteSet.variantRefs[i]++;
      }

    return sprites[spriteIndex];
  }

  private SpriteSet(int setIndex, int variantCount)
  {
    index = (short)setIndex;

    variantRefs = new byte[variantCount];
  }

  public final void advance(Sprite sprite, int anim, int frame)
  {
    byte[] sequence = frameSequence[anim];

    // subFrame counts ticks in the current frame; once it reaches the frame's duration the sprite
    // moves on or the sequence ends.
    sprite.subFrame++;

    if(sprite.subFrame >= frameDurations[anim][frame])
    {
      sprite.subFrame = 0;

      if(frame < sequence.length - 1)
      {
        sprite.cellY++;
      }
      else
      {
        // loopsPlayed is not reset here. Example: with a loop count of 2 the first end restarts at
        // frame 0 with loopsPlayed 1, and the second end leaves the last frame showing with placed
        // false.
        sprite.loopsPlayed++;

        byte repeatCount;
        
        if((repeatCount = loopCounts[anim]) == 0 || sprite.loopsPlayed < repeatCount)
        {
          // A loop count of 0 replays the sequence from its first frame, and so does a count
          // that the sequence has not yet played.
          sprite.cellY = 0;
        }
        else
        {
          sprite.placed = false;
          
          // The end is reported, with this set's index, only for animations whose trigger flag is
          // 1.
          if(triggerFlags[anim] == 1) sprite.notifyAnimationEnd(index);
        }
      }
    }
  }

  public final void paint(Graphics graphics, int x, int y, int anim, int frame, int orientation, int variant, byte unused)
  {
    int element = frameSequence[anim][frame] & 255;

    short[] ids = elementIds[element];
    byte[] offX = elementOffsetX[element];
    byte[] offY = elementOffsetY[element];
    int count = ids.length;
    int frameType = frameFlags[element];
    int extraIndex = 0;
    byte[] extra = null;
    byte[] extraMask = null;
    int extraCount = 0;
    short extraIndexValue = -1;

    // Only the first extra list of the element is consulted while drawing.
    if (hasExtras && extraFrames[element] != null) 
    {
    	extra = extraFrames[element][0];
        extraMask = extraMasks[element];
        extraCount = extra.length;
    	if (extraCount > 0) 
      		extraIndexValue = extra[0];
    }
    for (int indexValue = 0; indexValue < count; indexValue++) 
    {
      if(hasExtras && extraCount > 0)
      {
        // Piece n uses bit n % 8 of mask byte n / 8. Example: lists {1, 3} and {2} set bits 1, 2
        // and 3; with the first list {1, 3}, pieces 1 and 3 are drawn and piece 2 is skipped.
        // Entries must be ascending, since only the next listed index is matched.
        int maskByte = indexValue >> 3;

        if((extraMask[maskByte] & 1 << indexValue - (maskByte << 3)) != 0)
        {
          if(indexValue != extraIndexValue) continue;

          extraIndex++;

          if(extraIndex < extraCount) extraIndexValue = extra[extraIndex];
        }
      }

      int rectData = rects[ids[indexValue]];
      int sourceX = (rectData & 0xFF000000) >>> 24;
      int sourceY = (rectData >> 16) & 0xFF & 0xFF;
      int sourceW = (rectData >> 8) & 255;
      int sourceH = rectData & 255;

      // Starts from the first image of the piece's group; the variant or a key offset then picks
      // an image inside it.
      int imageIndex = rectGroups[ids[indexValue]] & 255;
      int offsetX = offX[indexValue];
      int anchor = Graphics.TOP | Graphics.LEFT;
      byte imageGroup = imageGroups[imageIndex];

      if (!hasOffsets) 
      {
        // Without offsets, every piece shifts by variant inside its group.
        imageIndex += variant;
      } 
      else 
      {
        // Searches keys from the end for one equal to the group's first image; a relative key adds
        // its offset, another adds the variant, and no match leaves the index unchanged.
        for (int indexValue3 = keyIndices.length; --indexValue3 >= 0;) 
        {
          if (keyIndices[indexValue3] == imageIndex) 
          {
            if (keyRelative[indexValue3]) imageIndex += keyOffsets[indexValue3];
            else imageIndex += variant;
            break;
          }
        }
      }

      // Mirrored drawing uses the flipped copy of the image that follows its group
      if (frameType == 1 && orientation == 2) 
      {
        imageIndex += groupSizes[imageGroup];

        // The source x is mirrored within the flipped image. Example: width 64, x 10, width of
        // piece 16 gives 64 - 10 - 16 = 38.
        sourceX = (images[imageIndex].getWidth()) - sourceX;
        sourceX -= sourceW;

        // Negating the offset and anchoring at the right edge makes the piece extend leftward from
        // the mirrored position.
        offsetX = -offsetX;
        anchor = Graphics.TOP | Graphics.RIGHT;
      }

      graphics.drawRegion(images[imageIndex], sourceX, sourceY, sourceW, sourceH, 0, x + offsetX, y + offY[indexValue], anchor);
    }
  }

  /**
   * Returns the tag of the element shown at that frame of the animation.
   */
  public final int frameTag(int anim, int frameIndex) { return frameTags[frameSequence[anim][frameIndex] & 255]; }

  private void readFrameTable(DataInputStream dataInputStream)
  {
    try
    {
      int elementCount;
      
      // The stream must sit at the start of this set's record: its length prefix is skipped, then
      // the header readHeader already parsed.
      dataInputStream.skipBytes(2);

      if(headerSize > -1) dataInputStream.skipBytes(headerSize);

      // Element table: for each element a piece count, then a short rectangle id and x and y
      // offsets per piece, an int tag, a flag byte, and, when hasExtras, a count of extra lists.
      elementCount = dataInputStream.readUnsignedByte();
      elementIds = new short[elementCount][];
      elementOffsetX = new byte[elementCount][];
      elementOffsetY = new byte[elementCount][];
      frameTags = new int[elementCount];
      frameFlags = new byte[elementCount];

      if(hasExtras)
      {
        extraFrames = new byte[elementCount][][];
        extraMasks = new byte[elementCount][];
      }

      for(int i = 0; i < elementCount; i++)
      {
        int elements = dataInputStream.readUnsignedByte();

        elementIds[i] = new short[elements];
        elementOffsetX[i] = new byte[elements];
        elementOffsetY[i] = new byte[elements];

        for(int j = 0; j < elements; j++)
        {
          elementIds[i][j] = dataInputStream.readShort();
          elementOffsetX[i][j] = dataInputStream.readByte();
          elementOffsetY[i][j] = dataInputStream.readByte();
        }

        frameTags[i] = dataInputStream.readInt();
        frameFlags[i] = dataInputStream.readByte();

        byte b;

        if(hasExtras && (b = dataInputStream.readByte()) > 0)
        {
          extraFrames[i] = new byte[b][];

          int j = 0;
          extraMasks[i] = new byte[elements];

          for(int k = 0; k < b; k++)
          {
            int n = dataInputStream.readUnsignedByte();

            extraFrames[i][k] = new byte[n];

            for(int n1 = 0; n1 < n; n1++)
            {
              byte d = dataInputStream.readByte();

              extraFrames[i][k][n1] = d;

              int n2 = d >> 3;

              // Marks piece d in the element's mask so paint knows it belongs to an extra list.
              extraMasks[i][n2] |= 1 << d - (n2 << 3);
            }
          }
        }
      }

      // Animation table: for each animation a frame count, loop count and trigger flag, then an
      // element index and duration per frame.
      elementCount = dataInputStream.readUnsignedByte();

      frameSequence = new byte[elementCount][];
      frameDurations = new byte[elementCount][];
      loopCounts = new byte[elementCount];
      triggerFlags = new byte[elementCount];

      for(int i = 0; i < elementCount; i++)
      {
        int count = dataInputStream.readUnsignedByte();

        loopCounts[i] = dataInputStream.readByte();
        triggerFlags[i] = dataInputStream.readByte();

        frameSequence[i] = new byte[count];
        frameDurations[i] = new byte[count];

        for(int j = 0; j < count; j++)
        {
          frameSequence[i][j] = dataInputStream.readByte();
          // Stored one higher, so a duration of 0 in the data lasts one tick.
          frameDurations[i][j] = (byte)(dataInputStream.readByte() + 1);
        }
      }

      // loaded becomes true only after both tables were read in full.
      loaded = true;
    }
    catch(Exception ignored) {}
  }

  /**
   * Runs only after acquire or release has set dirty. It drops frame tables of unreferenced
   * sets, reads tables of referenced unloaded sets in one pass through "/sd", and then drops or
   * loads images according to imageUsage.
   */
  public static final void releaseUnused()
  {
	  if (!dirty) return; 
	  dirty = false;
    boolean needsLoad = false;

    for(int i = 0; i < count; i++)
    {
      // An unreferenced set drops its frame and animation tables; its header and extra data stay
      // in memory.
      if(sprites[i].refCount == 0 && sprites[i].loaded)
      {
        sprites[i].loaded = false;
        sprites[i].elementIds = null;
        sprites[i].elementOffsetX = null;
        sprites[i].elementOffsetY = null;
        sprites[i].frameFlags = null;
        sprites[i].frameSequence = null;
        sprites[i].frameDurations = null;
        sprites[i].loopCounts = null;
        sprites[i].triggerFlags = null;
        sprites[i].frameTags = null;
      }
      else if((sprites[i].refCount & 255) > 0 && !sprites[i].loaded) needsLoad = true;
    }

    if(needsLoad)
      try
      {
        DataInputStream dataInputStream = new DataInputStream(AcenMIDlet.instance.getClass().getResourceAsStream("/sd"));

        // After the index each record is either read or skipped by its length prefix, so
        // readFrameTable must consume exactly one record for the next prefix to line up.
        dataInputStream.skipBytes(dataInputStream.readUnsignedShort());

        for(int j = 0; j < count; j++)
        {
          if((sprites[j].refCount & 255) > 0 && !sprites[j].loaded) sprites[j].readFrameTable(dataInputStream);
          else dataInputStream.skipBytes(dataInputStream.readUnsignedShort());
        }

        dataInputStream.close();
      }
      catch(Exception ignored) {}

    needsLoad = false;

    // Image usage is settled after all set references are, so an image dropped here is one no
    // referenced key counts.
    for(int i = 0; i < imageUsage.length; i++)
    {
      if(imageUsage[i] == 0 && images[i] != null) images[i] = null;
      if(imageUsage[i] > 0 && images[i] == null) needsLoad = true;
    }

    if(needsLoad)
      try
      {
        DataInputStream dataInputStream = new DataInputStream(AcenMIDlet.instance.getClass().getResourceAsStream("/si"));

        // Each "/si" entry begins with a flag byte. Bit 2 adds a byte holding the entry's image
        // count minus one; bit 128 marks a mirrored group, whose images are built by flipping the
        // images one group-size earlier and which carries group size minus one bytes to skip.
        // Other entries hold a length and data per image.
        for(int i = 0; i < imageUsage.length; i++)
        {
          int entryImages = 1;

          byte b;

          if(((b = dataInputStream.readByte()) & 2) != 0) entryImages = dataInputStream.readByte() + 1;

          boolean mirrored = false;

          if((b & 128) != 0)
          {
            mirrored = true;
            entryImages = groupSizes[imageGroups[i]];
            dataInputStream.skipBytes(entryImages - 1);
          }

          boolean loadRequired = false;

          // The entry is decoded only if one of its images is needed and not loaded; otherwise its
          // data is skipped.
          for(int j = i; j < i + entryImages; j++)
            if(imageUsage[j] > 0 && images[j] == null)
            {
              loadRequired = true;

              break;
            }

          if(!loadRequired)
          {
            if(!mirrored) for(int j = 0; j < entryImages; j++) dataInputStream.skipBytes(dataInputStream.readUnsignedShort());
          }
          else
          {
            byte[] bs = null;

            if(!mirrored)
            {
              // The first image's data is always read when any image of a plain entry is needed.
              bs = new byte[dataInputStream.readUnsignedShort()];
              dataInputStream.readFully(bs);
            }

            for(int j = i; j < i + entryImages; j++) if(imageUsage[j] > 0 && images[j] == null)
            {
              if(mirrored)
              {
                // Transform 2 mirrors the image horizontally, so the source image one group-size
                // earlier must already be loaded.
                Image image = images[j - entryImages];
                images[j] = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), 2);
              }
              else
              {
                if(j != i) dataInputStream.read(bs, 41, dataInputStream.readUnsignedShort());

                try
                {
                  images[j] = Image.createImage(bs, 0, bs.length);
                }
                catch(Exception e)
                {
                  images[j] = Image.createImage('2', '2');
                }
              }
            }
            else
            {
              // An unneeded image after the first still has its data in the stream and is skipped
              // by its length.
              if(mirrored || j == i) continue;
              dataInputStream.skipBytes(dataInputStream.readUnsignedShort());
            }
          }

          // Together with the loop increment this moves i past every image of the entry.
          i += entryImages - 1;
        }

        dataInputStream.close();
      }
      catch(Exception ignored) {}
  }

  private byte readHeader(DataInputStream in)
  {
    try
    {
      // Bit 1 of the flag byte enables extra lists, bit 2 a per-key offset byte.
      short b = in.readByte();

      hasExtras = (b & 1) != 0;

      boolean hasOffsets = (b & 2) != 0;

      // Counts header bytes: flag, key count, keys and, when present, one offset byte per key.
      // Example: 3 keys with offsets give 1 + 1 + 3 + 3 = 8.
      headerSize = 1;

      int n = in.readUnsignedByte();

      keyIndices = new byte[n];
      keyOffsets = new byte[n];
      keyRelative = new boolean[n];

      in.readFully(keyIndices);

      headerSize += n + 1;

      if(hasOffsets)
      {
        this.hasOffsets = true;

        for(int i = 0; i < n; i++)
        {
          int v = in.readUnsignedByte();

          headerSize++;

          // 255 marks a key shifted by the variant; any other value is a fixed offset added to the
          // key and kept. Example: key 5 with offset 2 becomes key 7 with keyOffsets 2.
          if(v == 255) v = 0;
          else
          {
            keyRelative[i] = true;
            keyOffsets[i] = (byte)v;
          }

          keyIndices[i] = (byte)(keyIndices[i] + v);
        }
      }
    }
    catch(Exception ignored) {}

    return headerSize;
  }

  public final int frameCount(int anim) { return frameSequence[anim].length; }

  /**
   * A variant of -1 releases the key images of every variant; usage counts are clamped at 0.
   */
  public final void release(int variant)
  {
	dirty = true;
    refCount--;

    SpriteSet spriteSet = this;

    for(int i = 0; i < spriteSet.variantRefs.length; i++)
      if(i == variant || variant == -1)
      {
        for(int j = 0; j < spriteSet.keyIndices.length; j++)
        {
          int k = spriteSet.keyIndices[j] & 255;

          if(!spriteSet.keyRelative[j])
          {
            if(groupSizes[imageGroups[k] & 255] > 1) k += i;
          }
          else k += spriteSet.keyOffsets[j];

          imageUsage[k]--;

          if(imageUsage[k] < 0) imageUsage[k] = 0;
        }

        spriteSet.variantRefs[i]--;
      }
  }

  /**
   * Returns the element index at that frame, read as unsigned.
   */
  public final int frameIdAt(int anim, int frameIndex) { return frameSequence[anim][frameIndex] & 255; }

  /**
   * Predicts the frame after the next tick: the following frame if this tick ends the current one,
   * otherwise the current frame; the last frame never wraps here.
   */
  public final int nextFrame(Sprite sprite)
  {
    byte[] as = frameSequence[sprite.cellX];

    if(sprite.subFrame + 1 >= frameDurations[sprite.cellX][sprite.cellY] && sprite.cellY < as.length - 1) return sprite.cellY + 1;

    return sprite.cellY;
  }
}
