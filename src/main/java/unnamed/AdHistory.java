/*
 * Holds up to ten ads, returns one at random from nextAd while counting impressions, and saves the
 * ad list and the count. addAds and nextAd both set a dirty flag, which callers read with isDirty
 * and reset with clearDirty. read must consume fields in the order write emits them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

/**
 * Keeps the received ads, picks one at random and counts how many were shown.
 */

public class AdHistory implements Persistable {
    private Vector ads = new Vector();
    private long impressions = 0;
    private transient Random random;
    private transient boolean dirty = false;

    public AdHistory() {
        long clock = (new java.util.Date()).getTime();
        try {
            // The seed is the clock times the local address parsed as hex. If parsing fails, the
            // seed is the time alone.
            long identity = Long.parseLong(RemoteBtDevice.getLocalAddress(), 16);

            clock *= identity;
        } catch (NumberFormatException ex) {
        }
        random = new Random(clock);
    }

    public String nextAd() {
        // The count and the dirty flag change even when the list is empty and the fallback ad is
        // returned.
        impressions++;
        dirty = true;
        int size = ads.size();
        if (size == 0) {
            return "[Ad]Back-up your mobile with backup.example";
        }
        int index = random.nextInt(size);
        return ((TypedText) ads.elementAt(index)).getText();
    }

    public void addAds(Vector newAds) {
        if (newAds.size() > 10) {
            whileloop:
            while (true) {
                if (newAds.size() <= 10) {
                    break whileloop;
                }
                // Removing at index nine keeps the first nine entries and the last one, so twelve
                // inputs leave items 0 to 8 plus 11. This changes the caller's vector.
                newAds.removeElementAt(9);
            }
        }
        int size = ads.size() + newAds.size();
        if (size > 10) {
            // The oldest ads, at the front, are evicted. For example, seven held plus five new
            // gives an excess of two.
            int excess = ads.size() - 10 + newAds.size();
            forloop:
            for (; excess > 0; excess--) {
                ads.removeElementAt(0);
            }
        }
        for (int i = 0; i < newAds.size(); i++) {
            Object ad = newAds.elementAt(i);
            ads.addElement(ad);
        }
        dirty = true;
    }


    public boolean isDirty() {
        return dirty;
    }

    public void clearDirty() {
        dirty = false;
    }

    public void read(DataInputStream in) throws IOException {
        ads = (Vector) Serializer.readObject(in);
        impressions = in.readLong();
    }

    public void write(DataOutputStream out) throws IOException {
        Serializer.writeObject(ads, out);
        out.writeLong(impressions);
    }
}
