; The boss has fallen: the run's grade, OK for the rewards, OK again, then the north gate (tile
; (7, 0)) leads back to the town.
func main 0
	callapi map.3_toCopyView
	push "/gamess/town.s"
	callapi map.setTouchName
	push "back"
	push 7
	push 0
	push 7
	push 0
	callapi map.addTouchScript
	push 1
	callapi map.setControl
	ret
