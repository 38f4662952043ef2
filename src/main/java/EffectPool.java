public final class EffectPool{
    int         imageIndex;
    private int elapsed,
                duration,
                repeatCount;
    boolean stopped;
    
    public    EffectPool(){
        stopped = true;
        imageIndex = -1;
        elapsed = 0;
        duration = 0;
        repeatCount = 0;
    }
    
    public    EffectPool( int KoffId, int NsTime, int NsRepeatCount ){
        stopped = false;
        imageIndex = KoffId;
        elapsed = 0;
        duration = NsTime;
        repeatCount = NsRepeatCount;
        if ( repeatCount == 0 )repeatCount = 1;
    }
    
    public    void    start( int KoffId, int NsTime, int NsRepeatCount ){
        stopped = false;
        imageIndex = KoffId;
        elapsed = 0;
        duration = NsTime;
        repeatCount = NsRepeatCount;
        // A count of 0 is treated as a single run.
        if ( repeatCount == 0 )repeatCount = 1;
    }
    
    public    void    update(int NsELapsedTime ){
       if( stopped == false ){
            elapsed += NsELapsedTime;
            // Overshoot carries into the next period: with duration 100, elapsed 130 becomes 30.
            if ( (elapsed > duration) && (repeatCount > 1) ){
                elapsed = elapsed - duration;
                repeatCount--;
            }else if ( (elapsed > duration) && (repeatCount == 1) ){
                this.stopped = true;
                this.imageIndex = -1;
                this.elapsed = 0;
                this.duration = 0;
                this.repeatCount = 0;
            }else if ( (elapsed > duration) && (repeatCount == -1) ){
                elapsed = elapsed - duration;
            }
        }
    }
    
    public    void    drawFrame(    int NsX, int NsY, int NsStartIndex, int NsPathIndex, int NsOrientation, int NsFlipH,  int NsFlipV ){
        // Draws only while running, passing the current period's elapsed time and duration.
        if ( stopped == false ) GameScreen.drawWeightedSprite( this.imageIndex, NsStartIndex, NsX, NsY, NsPathIndex, this.elapsed, this.duration, NsOrientation, NsFlipH, NsFlipV );
    }
    
    public    void    drawAt( int NsX, int NsY, int NsStartIndex, int NsOrientation ){
        this.drawFrame( NsX, NsY, NsStartIndex, 0, NsOrientation, -1, -1 );
    }
    
}
