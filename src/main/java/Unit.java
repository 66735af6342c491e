/*
 * Holds one game unit's stats and its sprite, read from a binary resource in a fixed field order
 * or copied from a template unit with a sprite instance of its own. tick drives the sprite
 * animation and a countdown timer that moves the unit between phases: hit flicker with decaying
 * knockback, the cooldown after activate, and periodic AI calls through the owning Game for
 * aggressive units. attack applies an attacker's damage and starts the hit phase. children holds
 * positive effect units, capped in number, with two types stacking their value into one entry.
 */
import java.io.DataInputStream;
import java.util.Vector;

public class Unit
{
	public static final int MODE_NONE = 0;
	public static final int MODE_WALK = 1;
	public static final int MODE_ATTACK = 2;
	public static final int MODE_SPAWN = 5;
	public static final int MODE_GUARD = 3;
	public static final int MODE_RETURN = 4;
	public static final int TARGET_SELF = 0;
	public static final int TARGET_ALLY = 1;
	public static final int TARGET_ENEMY = 2;
	public static final int TARGET_ALL = 4;
	public static final int TARGET_ROOM = 8;

	// Unit phases
	public static final int PHASE_START = 0;
	public static final int PHASE_READY = 1;
	public static final int PHASE_ACTIVE = 2;
	public static final int PHASE_MOVE = 3;
	public static final int PHASE_HIT = 4;
	public static final int PHASE_DEAD = 5;

	public static final int LEVEL_ONE = 1;
	public static final int LEVEL_TWO = 2;
	public static final int LEVEL_THREE = 3;
	public static final int LEVEL_FOUR = 4;


	/**
	 * Supplies the resource loader used when loading and the AI that tick calls.
	 */
	Game owner;
	
	// Sprite and position
	public Sprite sprite;
	public int posX, posY;
	public int offsetX, offsetY;
	public String name;
	public int typeId;			// unit ID
	public int spriteId;		// unit animations

	// Combat data
	public int target;
	public int state;
	public int behavior;
	public int speed;			// walk speed
	public int hp, maxHp;
	public int defense;
	public int maxDefense;
	public int armor;		// damage absorbed
	public int damage;			// damage dealt to the attacked unit
	public int cooldown;		// time to wait before another action can occur.
	public int duration;
	public int taskId;
	public int value;
	public boolean visible = true;
	public boolean active = true;
	public int blocked;		// sides a wall stopped the last move: 1 left, 2 right, 4 up, 8 down
	boolean piercing, dead, aggressive, positive = true;
	boolean blocking;
	public boolean alerted = false;
	boolean moved;
	
	// Tracking children
	public Vector children;
	/**
	 * addChild stores no further children once this many are held.
	 */
	public static final int MAX_CHILDREN = 12;
	public int flags;
	public int bonus;
	
	/**
	 * Counts down in tick; it times the hit phase, the cooldown after activate, or the gap between
	 * AI calls, depending on state.
	 */
	int timer;
	
	Unit parent, above, below, previousUnit;	// parent, above, below: the tree by posY that units are drawn in
	Unit nextUnit;		// previousUnit and nextUnit: the list that units are updated in

	
	public Unit( Game owner, int id )
	{
		this.owner = owner;
		// Fields are read in the resource's fixed order; any failure stops reading and leaves the
		// remaining fields at their defaults.
		try
		{
			DataInputStream ois = new DataInputStream( ResourceLoader.openStream( id ) );
			typeId = ois.readInt();
			spriteId = ois.readInt();
			System.gc();
			sprite = Sprite.load( owner.loader, spriteId );
			System.gc();
			target = ois.readByte();
			speed = ois.readByte();
			hp = ois.readByte();
			maxHp = hp;
			armor = ois.readByte();
			damage = ois.readByte();
			cooldown = ois.readShort();
			duration = ois.readShort();
			taskId = ois.readInt();
			System.gc();
			value = ois.readInt();
			flags = ois.readInt();
			
			piercing = ois.readBoolean();
			piercing = ois.readBoolean();
			aggressive = ois.readBoolean();
			positive = ois.readBoolean();
			blocking = ois.readBoolean();
			name = owner.loader.getText( ois.readInt() );
			
			state = ois.readByte();
			behavior = ois.readByte();
			defense = ois.readByte();
			bonus = ois.readByte();
			ois.close(); 
		}
		catch( Exception e ) {}
	}

	
	/**
	 * Builds an instance from a template: stats are copied, the sprite gets its own animation
	 * state over the shared frame data, and the given x and y become the drawing offset while posX
	 * and posY stay 0. maxDefense is taken from the template's current defense.
	 */
	public Unit( Unit copy, int x, int y )
	{
		typeId = copy.typeId;
		sprite = new Sprite( copy.sprite );
		owner = copy.owner;
		offsetX = x;
		offsetY = y;
		target = copy.target;
		flags = copy.flags;
		hp = copy.hp;
		maxHp = hp;
		defense = copy.defense;
		maxDefense = defense;
		armor = copy.armor;
		speed = copy.speed;
		damage = copy.damage;
		cooldown = copy.cooldown;
		duration = copy.duration;
		value = copy.value;
		aggressive = copy.aggressive;
		piercing = copy.piercing;
		positive = copy.positive;
		blocking = copy.blocking;
		dead = copy.dead;
		state = copy.state;
		behavior = copy.behavior;
		taskId = copy.taskId;
		bonus = copy.bonus;
		name = copy.name;
	}
	
	
	public void setOffset( int x, int y )
	{
		offsetX = x;
		offsetY = y;
	}
	

	/**
	 * delta is subtracted from timer on every call, whatever the state.
	 */
	void tick( int delta )
	{
		sprite.update( delta );
		timer -= delta;
		
		if( state == PHASE_HIT )
		{
			if( timer <= 0 )
			{
				sprite.setVisible( true );
				state = PHASE_READY;
				offsetX = offsetY = 0;
			}
			else
			{
				// The sprite shows when timer / 100 is odd, so it toggles every 100 units: timer
				// 150 shows, 250 hides.
				sprite.setVisible( ( timer / 100 & 1 ) == 1 );
				// The knockback offset shrinks by 250/256 per tick, e.g. 80 becomes 78.
				offsetX = offsetX * 250 >> 8;
				offsetY = offsetY * 250 >> 8;
			}
		}
		else if( state == PHASE_ACTIVE )
		{
			if( timer <= 0 ) 
				state = PHASE_READY;
		} else if( ( state == PHASE_READY || state == 8 ) && aggressive ) {	// state 8: defeated
			if( timer < 0 ) {
				owner.updateAi( this );
				// Adding rather than setting keeps the overshoot, so AI calls stay about 200 units
				// apart on average.
				timer += 200;
			}
		}
	}
	

	/**
	 * Only a ready unit can act; it then stays active for cooldown before tick returns it to
	 * ready.
	 */
	public boolean activate()
	{
		if( state == PHASE_READY )
		{
			state = PHASE_ACTIVE;
			timer = cooldown;
			return true;
		}
		return false;
	}
	
	
	/**
	 * Returns the position of the first child with this type, or -1 when none matches or there are
	 * no children.
	 */
	public int indexOfChild( int id )
	{
		if( children != null )
		{
			for( int i = 0; i < children.size(); i++ )
				if( ((Unit)children.elementAt( i )).typeId == id )
					return i;
			return -1;
		}
		return -1;
	}
	

	/**
	 * Only positive units are stored, and only while fewer than MAX_CHILDREN are held; the max hp
	 * and max defense bonuses are applied only when the child is accepted.
	 */
	public void addChild( Unit unit )
	{
		if( unit.positive )
		{
			if( children == null )
				children = new Vector();
			
			if( children.size() < MAX_CHILDREN ) {
				int index = indexOfChild( unit.typeId );
				
				switch( unit.typeId )
				{
					case 147:	// max hp up
						maxHp += unit.value;
						break;
					case 143:
						maxDefense += unit.value;
						break;
				}
				
				// A second child of either of these types adds its value to the existing entry
				// instead of taking a new slot.
				if( ( unit.typeId == 147 || unit.typeId == 143 ) && index != -1 )
					((Unit)children.elementAt( index )).value += unit.value;
				else
					children.addElement( unit );
			}
		}
		// Non-positive or negative-valued units change value, floored at 0: value 5 with -8 gives
		// 0.
		if( !unit.positive || unit.value < 0 )
			value = Math.max( 0, value + unit.value );
	}
	

	/**
	 * Removes only the first child with this type.
	 */
	public void removeChild( int typeId )
	{
		if( children != null ) {
			for( int i = 0; i < children.size(); i++ )
				if( ((Unit)children.elementAt( i )).typeId == typeId ) {
					children.removeElementAt( i );
					return;
				}
		}
	}
	

	boolean attack( Unit unit )
	{
		// Applies the attacker's damage to this unit; returns true when hp drops to 0 or below.

		int damage = unit.damage;
		// Unless the attacker pierces, armor reduces damage to no less than 1: damage 3 against
		// armor 5 still deals 1.
		if( !unit.piercing )
			damage = Math.max( 1, damage - armor );
		hp -= damage;

		if( hp > 0)
		{
			state = PHASE_HIT;
			timer = duration;
			// A survivor is pushed away from the attacker by eight times their position
			// difference, an offset that tick decays during the hit phase.
			offsetX = ( ( posX - unit.posX ) * 8 );
			offsetY = ( ( posY - unit.posY ) * 8 );
		}
		else
			state = 8;

		// The attacker returns to ready whether or not this unit falls.
		unit.state = PHASE_READY;
		return hp <= 0;
	}

	
	public void setAlerted( boolean alerted )
	{
		this.alerted = alerted;
	}

	
	public void setTaskId( int taskId )
	{
		this.taskId = taskId;
	}
}
