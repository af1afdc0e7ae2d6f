import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class MapNode {

	public int x, y;
	
	public byte[] neighbors;
	public int trackWeight = 20;	// -weight indikuje, ze se je nutno vyhnout
	public int randomWeight = 80;
	
	public Sprite target;
	
	private MapNode lastChosen;
	
	public static MapNode[] nodes;
	
	private static final Random random = new Random( System.currentTimeMillis() );
	
	
	public final void load( DataInputStream is ) throws IOException {
		x = is.readShort();
		y = is.readShort();
		neighbors = new byte[ is.readShort() ];
		is.readFully( neighbors );
		// Each entry is a key byte followed by one value byte; keys other than 0 and 1 are read
		// and ignored, so the value byte after them is taken as the next key.
		for ( short n = is.readShort(); --n >= 0; ) {
			switch ( is.readByte() ) {
				case 0:
					trackWeight = is.readByte();
				break;
				case 1:
					randomWeight = is.readByte();
				break;
			}
		}
	}
	
	
	/**
	 *  Objektu se snazi najit dalsi uzel do ktereho ma zajit.
	 *  
	 *  @param s objekt ktery se pokousi najit cestu
	 *  @param prevNode uzel odkud objekt prechazi
	 *  @return vybrany sousedni uzel
	 */
	public final MapNode chooseNext( Sprite s, MapNode prevNode ) {
		// The sprite is snapped onto the node before the next leg starts, so any drift from the
		// previous leg is dropped.
		s.posX = x;
		s.posY = y;
		
		// The first neighbour always beats Integer.MIN_VALUE, even when the track term makes its
		// weight negative; with no neighbours resNode stays null.
		int maxWeight = Integer.MIN_VALUE;
		MapNode resNode = null;
		int resAngle = 0;
		
		// smer az do aktualniho cile
		final boolean sawTarget = target != null && ( s instanceof Monster ? ((Monster) s).canReach( target.posX, target.posY ) : false );
		int targetAngle = 0;
		if ( sawTarget )
			targetAngle = Sprite.angle( target.posX - x, target.posY - y );
		
		for ( int i = neighbors.length - 1; i >= 0; --i ) {
			int weight = 0;
			MapNode neighbNode = nodes[ neighbors[ i ] ];
			int nodeAngle = Sprite.angle( neighbNode.x - x, neighbNode.y - y );

			if ( sawTarget ) {
				// Angles come in 8 steps, so a difference above 4 is folded the short way round;
				// for example 7 becomes 1, and the largest difference is 4.
				int diff = Math.abs( targetAngle - nodeAngle );
				if ( diff > 4 )
					diff = 8 - diff;
				// This term is trackWeight*100 when heading straight at the target, 0 at a right
				// angle (diff 2) and -trackWeight*100 when heading directly away.
				weight += trackWeight * ( 100 - 100 * diff / 2 );
			}
			
			// Going back to the node just left, or to the one picked last time, gets half the
			// random share, which makes wandering back and forth less likely.
			if ( neighbNode == lastChosen || neighbNode == prevNode )
				weight += ( randomWeight * Math.abs( random.nextInt() % 100 ) ) / 2;
			else
				weight += randomWeight * Math.abs( random.nextInt() % 100 );
			
			if ( weight > maxWeight ) {
				maxWeight = weight;
				resNode = neighbNode;
				resAngle = nodeAngle;
			}
		}
		lastChosen = resNode;
		
		s.steer( resAngle, 0, s.maxSpeed );
		
		if ( s instanceof Monster )
			((Monster) s).aim( resNode, resAngle, s.maxSpeed );

		return resNode;
	}
	
}
