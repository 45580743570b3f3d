package com.obnomex.swmh.rating;

import com.obnomex.pushlib.ChannelManager;

import java.util.Comparator;

/**
 * Orders channels by name only; the type parameter T is not used.
 */
public final class ChannelNameComparator<T> implements Comparator<ChannelManager.Channel> {
   @Override
   public final int compare( ChannelManager.Channel channel1,  ChannelManager.Channel channel2) {
      return e.l.a.a(channel1.getName(), channel2.getName());
   }
}
