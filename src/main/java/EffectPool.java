/**
 * Times one effect image through repeated plays. update adds elapsed time, and each time elapsed
 * passes duration it either carries the overshoot into the next play or, on the last play, returns
 * to the stopped state with imageIndex -1; a repeat count of -1 wraps forever. drawFrame hands
 * elapsed and duration to GameScreen.drawWeightedSprite only while running, and start reuses an
 * existing instance.
 */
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
    
    public    EffectPool( int imageId, int time, int repeats ){
        stopped = false;
        imageIndex = imageId;
        elapsed = 0;
        duration = time;
        repeatCount = repeats;
        // A count of 0 is treated as one play.
        if ( repeatCount == 0 )repeatCount = 1;
    }
    
    public    void    start( int imageId, int time, int repeats ){
        stopped = false;
        imageIndex = imageId;
        elapsed = 0;
        duration = time;
        repeatCount = repeats;
        if ( repeatCount == 0 )repeatCount = 1;
    }
    
    public    void    update(int elapsedTime ){
       if( stopped == false ){
            elapsed += elapsedTime;
            // Only one duration is removed per call: with duration 100, elapsed 90 plus 30 gives
            // 120, so elapsed becomes 20 with one play fewer.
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
    
    public    void    drawFrame(    int x, int y, int scale, int flags, int orientation, int pivotX,  int pivotY ){
        if ( stopped == false ) GameScreen.drawWeightedSprite( this.imageIndex, scale, x, y, flags, this.elapsed, this.duration, orientation, pivotX, pivotY );
    }
    
    public    void    drawAt( int x, int y, int scale, int orientation ){
        this.drawFrame( x, y, scale, 0, orientation, -1, -1 );
    }
    
}
