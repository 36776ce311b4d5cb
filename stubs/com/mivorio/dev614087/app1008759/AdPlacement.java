package com.mivorio.dev614087.app1008759;

/** Stand-in for the ad service's placements: where on a screen a banner goes. */
final class AdPlacement {

    enum Area {
        CONTENT
    }
}
