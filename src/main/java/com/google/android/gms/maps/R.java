package com.google.android.gms.maps;

public final class R {
    private R() {
    }

    public static final class attr {
        
        public static final int ambientEnabled=       0x7f040031;
        
        public static final int backgroundColor=      0x7f040049;
        
        public static final int cameraBearing=        0x7f04009d;
        
        public static final int cameraMaxZoomPreference=0x7f04009e;
        
        public static final int cameraMinZoomPreference=0x7f04009f;
        
        public static final int cameraTargetLat=      0x7f0400a0;
        
        public static final int cameraTargetLng=      0x7f0400a1;
        
        public static final int cameraTilt=           0x7f0400a2;
        
        public static final int cameraZoom=           0x7f0400a3;
        
        public static final int latLngBoundsNorthEastLatitude=0x7f04027f;
        
        public static final int latLngBoundsNorthEastLongitude=0x7f040280;
        
        public static final int latLngBoundsSouthWestLatitude=0x7f040281;
        
        public static final int latLngBoundsSouthWestLongitude=0x7f040282;
        
        public static final int liteMode=             0x7f0402e2;
        
        public static final int mapColorScheme=       0x7f0402fb;
        
        public static final int mapId=                0x7f0402fc;
        
        public static final int mapType=              0x7f0402fd;
        
        public static final int uiCompass=            0x7f040503;
        
        public static final int uiMapToolbar=         0x7f040504;
        
        public static final int uiRotateGestures=     0x7f040505;
        
        public static final int uiScrollGestures=     0x7f040506;
        
        public static final int uiScrollGesturesDuringRotateOrZoom=0x7f040507;
        
        public static final int uiTiltGestures=       0x7f040508;
        
        public static final int uiZoomControls=       0x7f040509;
        
        public static final int uiZoomGestures=       0x7f04050a;
        
        public static final int useViewLifecycle=     0x7f040510;
        
        public static final int zOrderOnTop=          0x7f04052f;
        
        private attr() {
        }
    }

    public static final class id {
        
        public static final int dark=                 0x7f0900c3;
        
        public static final int follow_system=        0x7f090115;
        
        public static final int hybrid=               0x7f090140;
        
        public static final int light=                0x7f09015f;
        
        public static final int none=                 0x7f0901b7;
        
        public static final int normal=               0x7f0901b8;
        
        public static final int satellite=            0x7f090210;
        
        public static final int terrain=              0x7f090282;
        
        private id() {
        }
    }

    public static final class styleable {
        public static final int[] MapAttrs={
            0x7f040031, 0x7f040049, 0x7f04009d, 0x7f04009e,
            0x7f04009f, 0x7f0400a0, 0x7f0400a1, 0x7f0400a2,
            0x7f0400a3, 0x7f04027f, 0x7f040280, 0x7f040281,
            0x7f040282, 0x7f0402e2, 0x7f0402fb, 0x7f0402fc,
            0x7f0402fd, 0x7f040503, 0x7f040504, 0x7f040505,
            0x7f040506, 0x7f040507, 0x7f040508, 0x7f040509,
            0x7f04050a, 0x7f040510, 0x7f04052f
        };
        
        public static final int MapAttrs_ambientEnabled=      0;
        
        public static final int MapAttrs_backgroundColor=     1;
        
        public static final int MapAttrs_cameraBearing=       2;
        
        public static final int MapAttrs_cameraMaxZoomPreference=3;
        
        public static final int MapAttrs_cameraMinZoomPreference=4;
        
        public static final int MapAttrs_cameraTargetLat=     5;
        
        public static final int MapAttrs_cameraTargetLng=     6;
        
        public static final int MapAttrs_cameraTilt=          7;
        
        public static final int MapAttrs_cameraZoom=          8;
        
        public static final int MapAttrs_latLngBoundsNorthEastLatitude=9;
        
        public static final int MapAttrs_latLngBoundsNorthEastLongitude=10;
        
        public static final int MapAttrs_latLngBoundsSouthWestLatitude=11;
        
        public static final int MapAttrs_latLngBoundsSouthWestLongitude=12;
        
        public static final int MapAttrs_liteMode=            13;
        
        public static final int MapAttrs_mapColorScheme=      14;
        
        public static final int MapAttrs_mapId=               15;
        
        public static final int MapAttrs_mapType=             16;
        
        public static final int MapAttrs_uiCompass=           17;
        
        public static final int MapAttrs_uiMapToolbar=        18;
        
        public static final int MapAttrs_uiRotateGestures=    19;
        
        public static final int MapAttrs_uiScrollGestures=    20;
        
        public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom=21;
        
        public static final int MapAttrs_uiTiltGestures=      22;
        
        public static final int MapAttrs_uiZoomControls=      23;
        
        public static final int MapAttrs_uiZoomGestures=      24;
        
        public static final int MapAttrs_useViewLifecycle=    25;
        
        public static final int MapAttrs_zOrderOnTop=         26;
        
        private styleable() {
        }
    }
}
