/*
 * Picks slot indices at random, each once per round of size picks, never repeating the previous
 * slot, even across rounds.
 */
package com.ws.utils;

/**
 * @代码说明：随机槽位池，依次随机扔球到某个槽位
 **/
public class RandSlots
{
    final int size;

    boolean[] slots;
    int used;
    int last;


    public RandSlots(int size)
    {
        // With one slot the no-repeat rule leaves nothing to pick, so nextSlot would loop forever.
        if(size < 2)
            throw new IllegalArgumentException("RandSlots must init with a size >= 2!");

        this.size = size;
        this.slots = new boolean[this.size];
    }


    public int nextSlot()
    {
        if(used == size)
        {
            used = 0;
            this.slots = new boolean[this.size];
        }


        int slot = (int) (Math.random() * 65535) % this.size;
        while(slots[slot] || slot == last)
            slot = (int) (Math.random() * 65535) % this.size;

        slots[slot] = true;
        used++;
        last = slot;

        return slot;
    }


    public int slotCount()
    {
        return this.size;
    }
}
