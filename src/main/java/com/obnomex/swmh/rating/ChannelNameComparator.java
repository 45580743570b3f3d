/*
 * Orders push channels by name with Kotlin's null-tolerant compareValues, so a channel with a null
 * name sorts before any named one.
 */
package com.obnomex.swmh.rating;

import com.obnomex.pushlib.ChannelManager;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class ChannelNameComparator<T> implements Comparator<ChannelManager.Channel> {
   @Override
   public final int compare( ChannelManager.Channel channel1,  ChannelManager.Channel channel2) {
      return ComparisonsKt.compareValues(channel1.getName(), channel2.getName());
   }
}
