package com.zendera.tcaudio.swipe;

/**
 * Only one side is revealed at a time; GONE is the resting state.
 */
public enum SwipeState {
    GONE,           // 그냥 평범한 상태, 왼쪽이든 오른쪽이든 삭제 영역이 보이지 않는 상태
    LEFT_VISIBLE,   // EDIT 버튼이 보이는 상태(왼쪽에서 오른쪽으로 Swipe 한 상태)
    RIGHT_VISIBLE   // DELETE 버튼이 보이는 상태(오른쪽에서 왼쪽으로 Swipe 한 상태)
}
