// Stand-in for the org.dorlerio framework's marker list (the framework can't be had).
package org.dorlerio.marker;

import lombok.Value;
import lombok.With;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

@Value
@With
public class Markers {
    public static final Markers EMPTY = new Markers(UUID.randomUUID(), Collections.emptyList());

    UUID id;
    List<Marker> markers;

    public <M extends Marker> Optional<M> findFirst(Class<M> type) {
        return markers.stream().filter(type::isInstance).map(type::cast).findFirst();
    }

    public Markers add(Marker marker) {
        List<Marker> list = new ArrayList<>(markers);
        list.add(marker);
        return withMarkers(list);
    }
}
